package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized

/**
 * Drops the selected filter and its dial data back to Uninitialized, so both show as not loaded.
 */
internal object ClearFilterSelectedReducer : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.copy(
                activeFilter = Uninitialized,
                activeThingDialData = Uninitialized,
                weatherToUsageUIFirstRun = Success(false)
        )
    }
}
