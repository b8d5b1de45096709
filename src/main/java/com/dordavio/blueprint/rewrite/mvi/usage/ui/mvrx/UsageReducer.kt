/*
 * Reducer that puts whatever Async of UsageScreen it is given into usageScreen, so loading and
 * failure states reach the UI unchanged.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Async

internal object UsageReducer : (UsageScreenState, Async<UsageScreen>) -> UsageScreenState {
    override fun invoke(state: UsageScreenState, usageScreen: Async<UsageScreen>): UsageScreenState {
        return state.copy(
                usageScreen = usageScreen
        )
    }
}
