/*
 * Wraps the target repository's store call in a use case returning a Single of Outcome.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.attempt

import io.reactivex.Single

/** Stores the targets, replacing those of the same fuel, and emits them. */
class StoreUsageTargetsToLocalDbUseCase(private val repository: UsageTargetRepository) : UseCase {
    /**
     * fromCallable defers the store, so nothing is written until subscription, and each new
     * subscription writes again; the input list itself is emitted afterwards.
     */
    fun create(usageTargets: List<UsageTarget>): Single<Outcome<List<UsageTarget>>> =
        Single.fromCallable { attempt { repository.storeUsageTargets(usageTargets); usageTargets } }
}
