/*
 * Refills the local billing cycles from the network. It fetches year groups, flattens their cycles
 * into one list, stores that list, and emits the stored cycles as an Outcome from the store step.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.domain

import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle

import io.reactivex.Single

class FillBillingCyclesUseCase(private val getBillingCyclesFromNetworkUseCase: GetBillingCyclesFromNetworkUseCase,
                               private val storeBillingCyclesToLocalDbUseCase: StoreBillingCyclesToLocalDbUseCase) : UseCase {

    /**
     * toDataSingle hands the fetched data, the list of years, to the flattening map.
     */
    fun create(): Single<Outcome<List<BillingCycle>>> =
            getBillingCyclesFromNetworkUseCase.create()
                    .toDataSingle()
                    .map { billingCycleYears ->
                        val list = mutableListOf<BillingCycle>()

                        // Cycles keep the order of their years, and within each year their own
                        // order. For example, years holding 12 and 3 cycles give one list of 15.
                        billingCycleYears.forEach {
                            list.addAll(it.cycles)
                        }

                        list
                    }
                    .flatMap { billingCycles ->
                        storeBillingCyclesToLocalDbUseCase.create(billingCycles)
                    }
}
