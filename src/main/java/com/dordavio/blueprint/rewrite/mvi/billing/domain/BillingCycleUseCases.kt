/*
 * Use cases that pass on the billing repository's reads unchanged: the network read, grouped by
 * year, and the local database read, as a flat list.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.domain

import com.dordavio.blueprint.rewrite.mvi.billing.data.BillingCycleRepository
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase

import io.reactivex.Single

class GetBillingCyclesFromNetworkUseCase(private val repository: BillingCycleRepository) : UseCase {
    fun create(): Single<Outcome<List<BillingCycleYear>>> = repository.getBillingCyclesFromNetwork()
}

class GetBillingCyclesFromLocalDbUseCase(private val repository: BillingCycleRepository) : UseCase {
    fun create(): Single<Outcome<List<BillingCycle>>> = repository.getBillingCyclesFromLocalDb()
}
