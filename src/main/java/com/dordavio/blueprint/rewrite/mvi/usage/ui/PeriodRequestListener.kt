package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests

class PeriodRequestListener(
  private val fragment: UsageFragment) : Function1<CurrentRequests, Unit> {
  override fun invoke(it: CurrentRequests) {
    // Read once up front and then reused inside the nested state check.
    val dialHidden = withState(fragment.brainStemUsageViewModel, HideDialState())
    // Only a day period with the dial shown avoids switching to the months layout.
    if (it.periodRequest.interval == IntervalConstants.day) {
      if (fragment.shouldShowDial()) {
        withState(fragment.brainStemUsageViewModel) {
          // This checks the view model's stored requests, not the incoming ones, since it is
          // shadowed here.
          if (it.currentRequests()?.periodRequest?.interval == IntervalConstants.bill
              && dialHidden) {
            fragment.showNoWeatherForBillTabDialog()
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
