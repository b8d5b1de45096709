/*
 * Given the screen state, opens the one-time no-weather bill dialog when the loaded period request
 * is the bill interval and the weather flag passed in is true; otherwise it does nothing.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState

class ShowWeatherCheck(
  private val handler: ShowWeatherHandler,
  private val showWeather: Boolean) : Function1<UsageScreenState, Unit?> {
  override fun invoke(state: UsageScreenState): Unit? {
    // Yields null while no requests are loaded yet
    return state.currentRequests()?.let {
      if (it.periodRequest.interval == IntervalConstants.bill
          && showWeather) {
        handler.fragment.showNoWeatherForBillTabDialog()
      }
    }
  }
}
