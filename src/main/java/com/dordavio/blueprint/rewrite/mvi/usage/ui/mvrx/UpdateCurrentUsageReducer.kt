/*
 * Before any navigation, switches to the daily default requests and sets hasNavigated, so this
 * applies only once; after navigation the state is copied unchanged.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object UpdateCurrentUsageReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {

        return if (!state.hasNavigated) {
            // Without loaded requests hasNavigated stays false, so the next update tries the reset
            // again.
            return state.currentRequests()?.let {
                state.copy(
                    hasNavigated = true, currentRequests = Success(
                        it.copy(
                            periodRequest = defaultDayPeriodRequest(),
                            barGraphRequest = defaultDayBarGraphRequest
                        )
                    )
                )
            } ?: state.copy()
        } else {
            state.copy()
        }
    }
}
