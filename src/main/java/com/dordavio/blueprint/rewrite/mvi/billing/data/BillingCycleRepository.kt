/*
 * Gives use cases one entry point to billing cycles. Stores, reads and clears go to the local
 * source, and year-grouped fetches go to the network source. Local reads are wrapped into an
 * Outcome before they leave this class.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.data

import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycleYear
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository

import io.reactivex.Completable
import io.reactivex.Single

class BillingCycleRepository(private val localDataSource: BillingCycleLocalDataSource,
                             private val networkDataSource: BillingCycleNetworkDataSource) {

    fun storeBillingCyclesToLocalDb(billingCycles: List<BillingCycle>): Single<Outcome<Unit>> =
            localDataSource.store(billingCycles)

    /**
     * An empty table does not give an Outcome holding an empty list. It gives
     * UsageRepository.EMPTY wrapped by toOutcome, while a non-empty list is wrapped as it is. An
     * error from getAll is not caught here and passes on as an error signal.
     */
    fun getBillingCyclesFromLocalDb(): Single<Outcome<List<BillingCycle>>> =
            localDataSource.getAll().map { billingCycles ->
                if (billingCycles.isEmpty()) {
                    UsageRepository.EMPTY.toOutcome()
                } else {
                    billingCycles.toOutcome()
                }
            }

    /**
     * Results stay grouped by BillingCycleYear; FillBillingCyclesUseCase flattens them into
     * cycles.
     */
    fun getBillingCyclesFromNetwork(): Single<Outcome<List<BillingCycleYear>>> =
            networkDataSource.getAll()

    fun clearDb(): Completable =
            localDataSource.deleteAll()
}
