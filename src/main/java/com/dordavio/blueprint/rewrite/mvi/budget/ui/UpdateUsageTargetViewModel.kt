package com.dordavio.blueprint.rewrite.mvi.budget.ui

import com.dordavio.blueprint.rewrite.mvi.budget.UpdateBudgetUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.core.ui.BaseViewModel

import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

class UpdateUsageTargetViewModel(
    private val initialState: UpdateUsageTargetViewState,
    private val updateUsageTargetUseCase: UpdateBudgetUseCase
) : BaseViewModel<UpdateUsageTargetViewAction, UpdateUsageTargetViewState>(initialState) {

    private val reducer = UpdateUsageTargetReducer

    init {
        bindActions()
    }

    override fun getInitialState() = initialState

    /**
     * switchMap drops an in-flight update when a newer UpdateUsageTarget arrives, so only the
     * latest request reaches the reducer. Each request first emits a loading change. Errors are
     * turned into a change, so the action stream does not terminate.
     */
    private fun bindActions() {
        // Subscribe to the stream of actions, perform the associated action,
        // and then emit the result. The result is then reduced to the new UI state.
        disposables += actions
            .ofType<UpdateUsageTargetViewAction.UpdateUsageTarget>()
            .switchMap { action ->
                updateUsageTargetUseCase.execute(action.usageTarget)
                    .toDataSingle()
                    .subscribeOn(Schedulers.io())
                    .toObservable()
                    .map { result -> loaded(result) }
                    .onErrorReturn(::error)
                    .startWith(UpdateUsageTargetViewChange.UpdateUsageTargetLoading)
            }
            // This scan operator is responsible for actually managing UI state changes.
            // It takes in the initial state, and returns the new UI state
            .scan(getInitialState(), { state, change -> reducer(state, change) })
            .filter(UpdateUsageTargetStateFilter)
            .distinctUntilChanged()
            .subscribe(::updateState, UpdateUsageTargetErrorLogger)
    }

    private fun loaded(result: UsageTarget): UpdateUsageTargetViewChange =
        UpdateUsageTargetViewChange.UpdateUsageTargetLoaded(result)

    /**
     * The throwable is discarded, so every failure maps to the same UpdateUsageTargetErrorChange.
     */
    private fun error(throwable: Throwable) = UpdateUsageTargetErrorChange

}
