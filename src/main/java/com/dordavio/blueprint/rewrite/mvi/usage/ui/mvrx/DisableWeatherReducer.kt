/*
 * Reducer that turns weather off by setting showWeather to Success(false).
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

internal object DisableWeatherReducer : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.copy(
                showWeather = Success(false)
        )
    }
}
