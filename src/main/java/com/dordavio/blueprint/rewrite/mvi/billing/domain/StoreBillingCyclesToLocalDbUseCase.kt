/*
 * Stores billing cycles through the repository. It then turns the Unit outcome into one that
 * carries the same input list, so callers can continue with the stored cycles.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.domain

import com.dordavio.blueprint.rewrite.mvi.billing.data.BillingCycleRepository
import com.dordavio.blueprint.rewrite.mvi.core.Outcome

import io.reactivex.Single

class StoreBillingCyclesToLocalDbUseCase(private val repository: BillingCycleRepository) {

    fun create(billingCycles: List<BillingCycle>): Single<Outcome<List<BillingCycle>>> = repository
            .storeBillingCyclesToLocalDb(billingCycles)
            .map {
                // A Fail keeps its error but is rebuilt with the list type, because Outcome<Unit>
                // and Outcome<List<BillingCycle>> are different types.
                when (it) {
                    is Outcome.Success -> Outcome.Success(billingCycles)
                    is Outcome.Fail -> Outcome.Fail<List<BillingCycle>>(it.error)
                }
            }
}
