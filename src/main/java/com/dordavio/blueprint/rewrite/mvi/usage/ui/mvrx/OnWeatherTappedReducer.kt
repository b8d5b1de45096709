/*
 * Toggles the showWeather flag; the !! throws unless showWeather already holds a value.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object OnWeatherTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        val oppositeShowWeatherValue = !state.showWeather()!!
        return state.copy(showWeather = Success(oppositeShowWeatherValue))
    }
}
