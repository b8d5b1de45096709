/*
 * Loads the stored usage target for a fuel type from the local database and sets its budget for a
 * period from the target value. The two overloads share this chain and differ only in how the
 * period is given: a full usage request or a granularity string. Any error in the chain becomes an
 * unset stub target, not a failed Single.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.mvi.budget.GetUsageTargetFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.usage.calculateBudgetForPeriod
import io.reactivex.Single

class GetUsageTargetUseCase(
    private val getUsageTargetFromLocalDbUseCase: GetUsageTargetFromLocalDbUseCase,
) : UseCase {

    /**
     * fuelType selects the stored target; the request only affects the budget calculation.
     */
    fun create(request: UsageRequest, fuelType: Int): Single<UsageTarget> {
        return getUsageTargetFromLocalDbUseCase.execute(fuelType)
            .toDataSingle()
            .map {
                val budget = calculateBudgetForPeriod(
                    it.targetValue,
                    request
                )
                // A null budget from calculateBudgetForPeriod is stored as -1.0, so budget is
                // never null here.
                it.copy(
                    budget = budget ?: -1.0
                )
            }
            .onErrorReturn {
                // fall back to an unset target
                UsageTarget.stub(isSet = false)
            }
    }

    // computes the budget from a granularity instead of a full usage request
    fun create(fuelType: Int, granularity: String): Single<UsageTarget> {
        return getUsageTargetFromLocalDbUseCase.execute(fuelType)
            .toDataSingle()
            .map {
                val budget = calculateBudgetForPeriod(
                    it.targetValue,
                    granularity
                )
                it.copy(
                    budget = budget ?: -1.0
                )
            }
            .onErrorReturn {
                // Same fallback as the request overload, covering errors from the lookup and from
                // the budget calculation.
                UsageTarget.stub(isSet = false)
            }
    }
}
