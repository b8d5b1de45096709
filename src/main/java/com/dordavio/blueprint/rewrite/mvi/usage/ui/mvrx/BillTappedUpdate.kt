/*
 * Reducer that marks the bill as tapped and points the current requests at the default bill period
 * and bar graph requests.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

internal object BillTappedUpdate : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        // If currentRequests holds no value, the copy is returned unchanged and billTapped is not
        // set.
        return state.currentRequests()?.let { requests ->
            state.copy(currentRequests = Success(requests.copy(defaultBillPeriodRequest, defaultBillBarGraphRequest)),
                billTapped = true)
        } ?: state.copy()
    }

}
