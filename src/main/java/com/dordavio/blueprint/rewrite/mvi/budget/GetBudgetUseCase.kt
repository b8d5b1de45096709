/*
 * Returns the usage target for one fuel type, preferring the locally stored copy. When that fails,
 * it falls back to a network fetch that refills the local store before the matching target is
 * picked.
 */
package com.dordavio.blueprint.rewrite.mvi.budget

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.usage.domain.StoreUsageTargetsToLocalDbUseCase

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

class GetBudgetUseCase(val usageTargetRepository: UsageTargetRepository,
                       private val getUsageTargetFromLocalDbUseCase: GetUsageTargetFromLocalDbUseCase,
                       val storeBudgetListToLocalDbUseCase: StoreUsageTargetsToLocalDbUseCase) : UseCase {

    /**
     * Reads the local target of fuelType first. Only an error signal from that read triggers the network path;
     * a Fail outcome emitted normally passes straight through.
     */
    fun execute(fuelType: Int): Single<Outcome<UsageTarget>> =
            getUsageTargetFromLocalDbUseCase.execute(fuelType)
                    .onErrorResumeNext(Function<Throwable, SingleSource<out Outcome<UsageTarget>>> {
                        // The fallback fetches every budget and stores the whole list locally
                        // before searching it, so one local miss refreshes the targets of all fuel
                        // types. For example, fuelType 2 with budgets whose energyAliasId values
                        // are 1 and 2 picks the second. If no energyAliasId equals fuelType, first
                        // throws NoSuchElementException inside map, and the subscriber receives it
                        // as an error signal.
                        usageTargetRepository.getBudgetFromNetwork()
                                .toDataSingle()
                                .flatMap { budgets ->
                                    storeBudgetListToLocalDbUseCase.create(budgets)
                                }
                                .toDataSingle()
                                .map { budgets ->
                                    budgets.first { budget ->
                                        budget.energyAliasId == fuelType
                                    }.toOutcome()
                                }
                    })
}
