/*
 * Use cases for the budget: reading a fuel type's stored usage target, and updating one through
 * the usage target update use case, both as Singles of Outcome.
 */
package com.dordavio.blueprint.rewrite.mvi.budget

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.core.toThrowable
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.UpdateUsageTargetUseCase

import io.reactivex.Single

/** The stored target of a fuel type; errors with UsageRepository.EMPTY when none is stored. */
class GetUsageTargetFromLocalDbUseCase(private val repository: UsageTargetRepository) : UseCase {
    fun execute(fuelTypeId: Int): Single<Outcome<UsageTarget>> = Single.fromCallable {
        // The database is read on subscribe. A missing target ends the Single with an error rather
        // than a failed Outcome, so subscribers must handle onError.
        repository.getUsageTarget(fuelTypeId)?.toOutcome() ?: throw UsageRepository.EMPTY.toThrowable()
    }
}

/** Updates the target on the server, then stores it. */
class UpdateBudgetUseCase(private val updateUsageTargetUseCase: UpdateUsageTargetUseCase) : UseCase {
    /**
     * Errors from the update use case still arrive as onError; only emitted values are wrapped.
     */
    fun execute(usageTarget: UsageTarget): Single<Outcome<UsageTarget>> =
        updateUsageTargetUseCase.execute(usageTarget).map { it.toOutcome() }
}
