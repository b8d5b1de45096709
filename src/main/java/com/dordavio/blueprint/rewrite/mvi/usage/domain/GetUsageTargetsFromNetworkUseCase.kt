/*
 * Fetches usage targets from the network and then stores them in the local database.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import io.reactivex.Single

class GetUsageTargetsFromNetworkUseCase(
    private val repository: UsageTargetRepository,
    private val storeUsageTargetsToLocalDbUseCase: StoreUsageTargetsToLocalDbUseCase
) : UseCase {

    /**
     * The store step runs only after the fetch succeeds, and its result is what the caller gets.
     * There is no error handling here, so a failed fetch or store reaches the caller.
     */
    fun create(): Single<Outcome<List<UsageTarget>>> {
        return repository.getBudgetFromNetwork()
            .toDataSingle()
            .flatMap {
                storeUsageTargetsToLocalDbUseCase.create(it)
            }
    }
}
