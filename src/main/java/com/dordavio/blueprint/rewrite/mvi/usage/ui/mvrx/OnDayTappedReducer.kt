/*
 * Switches both requests to the daily defaults and marks navigation; if currentRequests holds no
 * value, an unchanged copy of the state is returned.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object OnDayTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState) = state.currentRequests()?.let {
        state.copy(
            hasNavigated = true,
            currentRequests = Success(it.copy(periodRequest = defaultDayPeriodRequest(), barGraphRequest = defaultDayBarGraphRequest))
        )
    } ?: state.copy()
}
