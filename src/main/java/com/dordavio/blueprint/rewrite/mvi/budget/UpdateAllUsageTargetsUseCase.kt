package com.dordavio.blueprint.rewrite.mvi.budget

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle

import io.reactivex.Single

class UpdateAllUsageTargetsUseCase(private val getBudgetFromNetworkUseCase: GetBudgetFromNetworkUseCase,
                                   private val storeBudgetListToLocalDbUseCase: StoreBudgetListToLocalDbUseCase) : UseCase {

    /**
     * Replaces the stored targets with the full network list and emits whatever the store step
     * produces.
     */
    fun execute(): Single<Outcome<List<UsageTarget>>> =
            getBudgetFromNetworkUseCase.execute()
                    .toDataSingle()
                    .flatMap { storeBudgetListToLocalDbUseCase.execute(it) }
}
