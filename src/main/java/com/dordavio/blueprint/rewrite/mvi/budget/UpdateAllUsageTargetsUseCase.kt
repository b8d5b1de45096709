/*
 * Refreshes every usage target from the network and writes the full list to the local store. It
 * emits whatever Outcome the store step produces.
 */
package com.dordavio.blueprint.rewrite.mvi.budget

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.StoreUsageTargetsToLocalDbUseCase

import io.reactivex.Single

class UpdateAllUsageTargetsUseCase(private val usageTargetRepository: UsageTargetRepository,
                                   private val storeBudgetListToLocalDbUseCase: StoreUsageTargetsToLocalDbUseCase) : UseCase {

    /**
     * Unlike GetBudgetUseCase, no local read comes first and nothing is filtered by fuel type. The
     * store step's Single is returned without being unwrapped.
     */
    fun execute(): Single<Outcome<List<UsageTarget>>> =
            usageTargetRepository.getBudgetFromNetwork()
                    .toDataSingle()
                    .flatMap { storeBudgetListToLocalDbUseCase.create(it) }
}
