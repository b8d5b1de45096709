/*
 * Handles the bill tab: the chart switches to week-over-week text size, the tap goes to the view
 * model and the next tooltip is offered; while weather is on, the one-time no-weather dialog
 * opens.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.widgets.BarChart

class BillTabSelected(
  private val fragment: UsageFragment) : Function0<Unit> {
  override fun invoke() {
    with(fragment) {
      barChartCompoundView.updateTextSize(BarChart.PeriodSelection.WEEK_OVER_WEEK)
      brainStemUsageViewModel.onBillTapped()
      showToolTip()
      withState(brainStemUsageViewModel) {
        if (it.showWeather()!!) {
          showNoWeatherForBillTabDialog()
        }
      }
    }
  }
}
