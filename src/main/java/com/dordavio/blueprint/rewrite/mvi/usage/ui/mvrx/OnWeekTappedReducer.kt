/*
 * Switches both requests to the weekly defaults and sets hasNavigated, so later updates keep the
 * week view; with no loaded currentRequests it returns an unchanged copy.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object OnWeekTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.currentRequests()?.let {
            state.copy(
                hasNavigated = true,
                currentRequests = Success(it.copy(periodRequest = defaultWeekPeriodRequest, barGraphRequest = defaultWeekBarGraphRequest))
            )
        } ?: state.copy()
    }
}
