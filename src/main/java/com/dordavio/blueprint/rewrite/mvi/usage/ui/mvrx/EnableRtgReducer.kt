/*
 * Reducer that sets enableRTG to Success of the constructor flag, so one class both enables and
 * disables.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

internal class EnableRtgReducer(
        private val enable: Boolean
) : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.copy(
                enableRTG = Success(enable)
        )
    }
}
