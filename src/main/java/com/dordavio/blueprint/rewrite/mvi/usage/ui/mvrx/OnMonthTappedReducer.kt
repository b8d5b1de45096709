/*
 * Switches both requests to the monthly defaults and sets hasNavigated; when currentRequests holds
 * no value the state is only copied, leaving hasNavigated as it was.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object OnMonthTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState = state.currentRequests()?.let {
        state.copy(
            hasNavigated = true,
            currentRequests = Success(it.copy(periodRequest = defaultMonthPeriodRequest, barGraphRequest = defaultMonthBarGraphRequest))
        )
    } ?: state.copy()
}
