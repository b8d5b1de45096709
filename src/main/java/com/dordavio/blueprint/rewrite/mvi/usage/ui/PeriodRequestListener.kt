package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests

class PeriodRequestListener(
  private val fragment: UsageFragment) : Function1<CurrentRequests, Unit> {
  override fun invoke(requests: CurrentRequests) {
    // Read once up front and then reused inside the nested state check.
    val dialHidden = withState(fragment.brainStemUsageViewModel, HideDialState())
    // A day period with the dial shown takes the days layout; every other period the months one.
    if (requests.periodRequest.interval == IntervalConstants.day) {
      if (fragment.shouldShowDial()) {
        withState(fragment.brainStemUsageViewModel) {
          // This checks the view model's stored requests, not the incoming ones.
          if (it.currentRequests()?.periodRequest?.interval == IntervalConstants.bill
              && dialHidden) {
            fragment.showNoWeatherForBillTabDialog()
          } else if (!dialHidden) {
            fragment.switchUiFromMonthsToDays()
          }
        }
      } else {
        fragment.switchUiFromDaysToMonths()
      }
    } else {
      fragment.switchUiFromDaysToMonths()
    }
  }
}
