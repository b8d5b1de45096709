/*
 * Sets up the MVI pieces for updating a usage target: one action, the changes it yields, the view
 * state those changes fold into, and the reducer that folds them. The filter keeps loading states
 * off the screen. The logger writes failures with their stack trace under the tag
 * UpdateUsageTarget.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import android.util.Log

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget

import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

sealed class UpdateUsageTargetViewAction {
    data class UpdateUsageTarget(val usageTarget: UsageTarget) : UpdateUsageTargetViewAction()
}

sealed class UpdateUsageTargetViewChange {
    object UpdateUsageTargetLoading : UpdateUsageTargetViewChange()
    data class UpdateUsageTargetLoaded(val usageTarget: UsageTarget) : UpdateUsageTargetViewChange()
}

/** Any failed update. */
object UpdateUsageTargetErrorChange : UpdateUsageTargetViewChange()

/** updateUsageTargetLoaded is the target the last update stored; null while none has. */
data class UpdateUsageTargetViewState(
    val isLoading: Boolean = false,
    val updateUsageTargetLoaded: UsageTarget? = null,
    val isError: Boolean = false
)

/**
 * Loading and error changes both keep the target stored earlier. For example, Loaded(A) followed
 * by the error change gives isLoading false, target A and isError true, so the screen can show the
 * error beside the last stored target.
 */
object UpdateUsageTargetReducer : (UpdateUsageTargetViewState, UpdateUsageTargetViewChange) -> UpdateUsageTargetViewState {
    override fun invoke(state: UpdateUsageTargetViewState, change: UpdateUsageTargetViewChange): UpdateUsageTargetViewState =
        when (change) {
            is UpdateUsageTargetViewChange.UpdateUsageTargetLoading -> state.copy(isLoading = true, isError = false)
            is UpdateUsageTargetViewChange.UpdateUsageTargetLoaded -> state.copy(isLoading = false, updateUsageTargetLoaded = change.usageTarget, isError = false)
            // This change is a single object, so it is matched by equality; together with the two
            // nested subclasses it makes the when exhaustive.
            UpdateUsageTargetErrorChange -> state.copy(isLoading = false, isError = true)
        }
}

/** Lets every state but a loading one through to the screen. */
object UpdateUsageTargetStateFilter : Predicate<UpdateUsageTargetViewState> {
    override fun test(state: UpdateUsageTargetViewState) = !state.isLoading
}

object UpdateUsageTargetErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("UpdateUsageTarget", "Updating the usage target failed", t)
    }
}
