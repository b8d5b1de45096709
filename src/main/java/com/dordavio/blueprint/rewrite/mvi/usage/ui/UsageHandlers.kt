/*
 * Small callable classes that the usage fragment hands to its views and state subscriptions, plus
 * selectors for the state's Async fields. ShowWeatherHandler pushes the weather toggle to every
 * weather view and then into a state check. UsageBarIndexHandler wires a bar chart listener whose
 * drags and usage-target taps go to handlers sharing one InvalidateHandler.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import com.dordavio.blueprint.rewrite.widgets.BarChart

/** The fragment a state pass draws into, handed to the handlers it sets on the views. */
class InvalidateHandler(val fragment: UsageFragment)

/** Shows or hides the weather on the dial, the bar chart and the bottom sheet. */
class ShowWeatherHandler(val fragment: UsageFragment) : (Boolean) -> Unit {
    /**
     * The views are switched first; then ShowWeatherCheck gets this handler and the flag, to act
     * on the view model's current state.
     */
    override fun invoke(showWeather: Boolean) = with(fragment) {
        dial.showWeather(showWeather, animateDialWeather)
        barChartCompoundView.enableWeather(showWeather)
        controller.weatherEnabled = showWeather
        withState(brainStemUsageViewModel, ShowWeatherCheck(this@ShowWeatherHandler, showWeather))
        // Makes the expression body return Unit, as (Boolean) -> Unit requires, whatever withState
        // returns.
        Unit
    }
}

/** Whether the state hides the dial. */
class HideDialState : (UsageScreenState) -> Boolean {
    /**
     * hideDial() yields null when the Async holds no value, so == true turns null into false.
     */
    override fun invoke(state: UsageScreenState) = state.hideDial() == true
}

/**
 * A touch on a bar moves the period to it (the chart reports touches as index drags; its
 * index-changed call comes from each redraw's selection); a tap on the usage-target icon toggles
 * time of use.
 */
fun UsageBarIndexHandler(
    fragment: UsageFragment,
    barGraphData: Map<DomainThing, List<DomainUsage>>,
    wholeHome: DomainThing,
    currentRequests: CurrentRequests
) = InvalidateHandler(fragment).let {
    // Both callbacks share the one InvalidateHandler built above.
    BarChart.SimpleOnBarIndexListener(
        doOnIndexDrag = BarTouchedHandler(it, barGraphData, wholeHome, currentRequests),
        doOnUsageTargetClicked = UsageTargetIconTapHandler(it)
    )
}

// The parts of the state the fragment subscribes to.
val UsageScreenState.selectHideDialAsync: Async<Boolean> get() = hideDial
val UsageScreenState.selectPeriodRequestAsync: Async<CurrentRequests> get() = currentRequests
val UsageScreenState.selectEnableRTGAsync: Async<Boolean> get() = enableRTG
/**
 * The pair carries a flag and an Interval, so one subscription receives both together.
 */
val UsageScreenState.selectFiltersTappedAsync: Async<Pair<Boolean, Interval>> get() = enableFilters
val UsageScreenState.selectShowWeatherAsync: Async<Boolean> get() = showWeather
val UsageScreenState.selectTouEnabled: Async<Boolean> get() = touEnabled
val UsageScreenState.selectShowCost: Async<Boolean> get() = showCost
