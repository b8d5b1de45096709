/*
 * Turns nested lists of hourly bars into one HourlyAverageBreakdownEpoxyModel_ per inner list, and
 * passes each model the same peak-selection callback.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.TypedEpoxyController
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar

/**
 * @param [onPeakSelectedListener] Callback invoked when a peak bar is selected.
 */
class TouPeakBreakdownEpoxyController(private val onPeakSelectedListener: OnPeakSelectedListener): TypedEpoxyController<List<List<HourlyAverageBar>>>() {

    override fun buildModels(list: List<List<HourlyAverageBar>>) {

        // Ids come from position, so three inner lists give ids 0, 1 and 2.
        list.forEachIndexed { index, listItem ->
            HourlyAverageBreakdownEpoxyModel_()
                .apply {
                    id(index)
                    list(listItem)
                    onPeakSelectedListener(this@TouPeakBreakdownEpoxyController.onPeakSelectedListener)
                }
                .addTo(this)
        }
    }
}
