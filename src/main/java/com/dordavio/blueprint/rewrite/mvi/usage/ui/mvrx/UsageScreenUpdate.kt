package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.canShowMinuteData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isAlwaysOn

/**
 * Provides logic for updating state after receiving new [UsageScreen] data from view model.
 */
internal class UsageScreenUpdate(private val model: BrainStemUsageViewModel,
                                 private val screen: UsageScreen) : (UsageScreenState) -> Unit {

    /**
     * Updates state after new [screen] data is received from the view model. Only performs operation when
     * the interval is set to [IntervalConstants.day].
     */
    override fun invoke(state: UsageScreenState) {
        // currentRequests must hold a value here; intervals other than day leave the state
        // untouched.
        if (state.currentRequests()!!.periodRequest.interval == IntervalConstants.day) {
            // Whole-home dial data is requested first, even when there is no active filter.
            model.getWholeHomeDialData()

            // If there is an active filter on a thing, gets dial data for always on templates and adjusts
            // hide state of the dial based on whether or not the current thing is always on or can display data
            state.activeFilter()?.also { activeFilter ->
                val hideDial = !activeFilter.isAlwaysOn() && !activeFilter.canShowMinuteData()
                // Example: a filter that is neither always on nor able to show minute data gives
                // hideDial = true; either property gives false.
                model.setState(HideDialUpdate(hideDial))
                if (activeFilter.isAlwaysOn()) {
                    val periodRequest = state.currentRequests()!!.periodRequest
                    // Missing breakdown data for the filter falls back to the always-on template;
                    // a null total is sent as 0.0.
                    when (val data = screen.breakdownData[activeFilter]) {
                        null -> model.fillAlwaysOnTemplate(periodRequest, thing = activeFilter)
                        else -> model.getAlwaysOnDialData(data.totalUnit ?: 0.0, activeFilter, periodRequest)
                    }
                }
            }
        }
    }

}
