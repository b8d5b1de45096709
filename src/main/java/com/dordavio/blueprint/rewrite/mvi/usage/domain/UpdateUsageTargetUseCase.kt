/*
 * Sends a changed usage target to the repository and, after that succeeds, saves the same target
 * locally.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import io.reactivex.Single

class UpdateUsageTargetUseCase(
    private val repository: UsageTargetRepository,
    private val storeUsageTargetsToLocalDbUseCase: StoreUsageTargetsToLocalDbUseCase
) : UseCase {

    /**
     * Only the passed-in target is stored, and the Single emits that argument, not the repository
     * or store results. A failure in either step reaches the caller.
     */
    fun execute(usageTarget: UsageTarget): Single<UsageTarget> {
        return repository.updateUsageTarget(usageTarget)
            .toDataSingle()
            .flatMap {
                storeUsageTargetsToLocalDbUseCase.create(listOf(usageTarget))
            }
            .toDataSingle()
            .map { usageTarget }
    }
}
