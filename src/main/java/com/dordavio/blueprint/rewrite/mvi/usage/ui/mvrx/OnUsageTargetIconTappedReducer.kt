/*
 * Flips the time-of-use flag, storing the new value in NonVolatileSharedPreferences through the
 * app context before returning state with that same value; both touEnabled() reads throw unless it
 * has loaded.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences

object OnUsageTargetIconTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        NonVolatileSharedPreferences().storeTouEnabled(
            AppState.getContext(),
            !state.touEnabled()!!
        )

        val oppositeTouEnabledValue = !state.touEnabled()!!
        return state.copy( touEnabled = Success(oppositeTouEnabledValue) )
    }


}
