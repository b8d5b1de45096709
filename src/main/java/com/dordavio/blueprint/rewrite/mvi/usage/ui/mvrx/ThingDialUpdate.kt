/*
 * Runs under withState when a thing is selected and, only for a day-interval period request, takes
 * one dial path: always-on data, minute data, or the state that hides the dial.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.canShowMinuteData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isAlwaysOn

/**
 * Updates state for ui changes when user selects a thing that is always on or can show data on the dial.
 */
internal class ThingDialUpdate(private val model: BrainStemUsageViewModel,
                               private val thing: DomainThing) : (UsageScreenState) -> Unit {

    override fun invoke(state: UsageScreenState) {
        // Missing requests or any interval other than day makes the whole call a no-op.
        state.currentRequests()?.periodRequest?.takeIf {
            it.interval == IntervalConstants.day
        }?.let { periodRequest ->
            when {
                // This branch is checked first, so a thing that is both always on and able to show
                // minute data takes it.
                thing.isAlwaysOn() -> {
                    // The !! throws when hideDial holds no value.
                    if (state.hideDial()!!) model.setState(AlwaysOnHideDialReset)
                    // No dial call happens while usageScreen has no value. A thing missing from
                    // breakdownData falls back to the template, and a null totalUnit counts as
                    // 0.0.
                    state.currentRequests()!!.periodRequest.let { request ->
                        state.usageScreen()?.let { screen ->
                            screen.breakdownData[thing]?.also { data ->
                                model.getAlwaysOnDialData(data.totalUnit ?: 0.0, thing, request)
                            } ?: model.fillAlwaysOnTemplate(request, thing = thing)
                        }
                    }

                }
                thing.canShowMinuteData() -> {
                    if (state.hideDial()!!) model.setState(MinuteDataHideDialReset)
                    model.getActiveThingDialData(thing)
                }
                else -> {
                    model.setState(NoMinuteDataState)
                }
            }
        }
    }

}
