package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized

/**
 * Drops daily and always-on data back to Uninitialized, so both show as not loaded.
 */
internal object ClearFilterSelectedReducer : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.copy(
                dailyUsage = Uninitialized,
                alwaysOnData = Uninitialized,
                weatherToUsageUIFirstRun = Success(false)
        )
    }
}
