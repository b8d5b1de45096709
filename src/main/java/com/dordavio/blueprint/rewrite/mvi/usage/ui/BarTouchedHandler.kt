/*
 * Turns a touched bar index into a view-model event for the matching whole-home usage entry,
 * closes any open toggle tooltip, then lets the period tooltip appear for the bar-graph request's
 * interval.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests

class BarTouchedHandler(
  private val handler: InvalidateHandler,
  private val barGraphData: Map<DomainThing, List<DomainUsage>>,
  private val wholeHomeThing: DomainThing,
  private val currentRequests: CurrentRequests) : Function1<Int, Unit> {
  override fun invoke(index: Int) {
    with(handler.fragment) {
      // getValue throws when the whole-home thing has no entry, and the index must fall within
      // that list.
      brainStemUsageViewModel.onBarTouched(
          barGraphData.getValue(wholeHomeThing)[index])
      if (toolTipBalloon.isShowing) {
        toolTipBalloon.dismiss()
      }
      showPeriodToolTip(currentRequests.barGraphRequest.interval)
    }
  }
}
