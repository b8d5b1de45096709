/*
 * Pushes each UsageScreenState onto the usage fragment's widgets: tab layout, period controller,
 * bar chart, dial, real-time chart and epoxy controller. Preferences and the upsell card are
 * refreshed on every call. Everything else waits until usageScreen is Success, and the chart, dial
 * and filter work also needs non-empty bar graph data. The bottom sheet data built along the way
 * is stored on the fragment, and the dial and filter steps reuse it for thing-type colors. The
 * dial, filter dial and disaggregation steps each branch on the Async state of their own request.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import com.airbnb.mvrx.Fail
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.Success
import com.dordavio.blueprint.R
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.core.isCurrentPeriod
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.mvi.usage.domain.BrainStemBottomSheetData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import com.dordavio.blueprint.rewrite.mvi.weather.domain.toBarChartWeatherList
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.UIYearOverYearComparison
import com.dordavio.blueprint.rewrite.widgets.BarChart
import com.dordavio.blueprint.rewrite.widgets.DialState
import com.dordavio.blueprint.rewrite.widgets.RealTimeDataPoint
import com.dordavio.blueprint.rewrite.widgets.mapToAveraged24HourData
import org.joda.time.DateTime

/**
 * Being a (UsageScreenState) -> Unit, an instance can be handed directly to anything that accepts
 * a state callback.
 */
class UsageStateHandler(
    private val fragment: UsageFragment,
) : (UsageScreenState) -> Unit {

    /**
     * with(fragment) lets fragment members such as controller, dial and tabLayout be used
     * unqualified.
     */
    override fun invoke(usageScreenState: UsageScreenState) = with(fragment) {
        updateSharedPreferences()

        controller.showUpSellCard = showUpSellCard()

        // Period selector handler
        val billing = if (usageScreenState.billingCyclePeriods is Success) {
            // Async invoke() yields the value only on Success, so billing is null while loading,
            // failed or uninitialized.
            usageScreenState.billingCyclePeriods()
        } else {
            null
        }

        if (usageScreenState.usageScreen is Success) {
            val weatherList: List<Weather> = usageScreenState.usageScreen()!!.weatherList
            val usageScreen = usageScreenState.usageScreen()!!
            // The !! assumes currentRequests holds a value whenever usageScreen has succeeded, and
            // throws otherwise.
            val currentRequests = usageScreenState.currentRequests()!!
            val barGraphData = usageScreen.barGraphData
            val breakdownData = usageScreen.breakdownData
            val wholeHome = usageScreen.things.wholeHome

            // The bill tab appears only when at least one billing period is loaded; null or an
            // empty list hides it.
            if (billing != null && billing.isNotEmpty()) {
                tabLayout.showBillTab()
            } else {
                tabLayout.hideBillTab()
            }
            // activeFilter() is null unless Success, which clears the selection.
            controller.selectedId = usageScreenState.activeFilter()?.uuid
            realTimeChart.showCost = usageScreenState.showCost()!!

            // Intervals outside the four constants fall back to week-over-week.
            val period = when (currentRequests.periodRequest.interval) {
                IntervalConstants.day -> BarChart.PeriodSelection.DAY_OVER_DAY
                IntervalConstants.week -> BarChart.PeriodSelection.WEEK_OVER_WEEK
                IntervalConstants.month -> BarChart.PeriodSelection.MONTH_OVER_MONTH
                IntervalConstants.bill -> BarChart.PeriodSelection.BILL_OVER_BILL
                else -> BarChart.PeriodSelection.WEEK_OVER_WEEK
            }

            // endTime is passed only for bill intervals; other intervals get null.
            periodController.dateChanged(
                startDate = currentRequests.periodRequest.startDate.toDateTime(),
                interval = currentRequests.periodRequest.interval,
                isAllFilterActive = usageScreenState.activeFilter() !== null,
                endTime = if (currentRequests.periodRequest.interval == IntervalConstants.bill) currentRequests.periodRequest.endDate.toDateTime() else null
            )

            // Forward navigation is blocked once the period ends after today's midnight, e.g. a
            // week ending tomorrow; a period ending exactly at midnight today still allows it.
            if (currentRequests.periodRequest.endDate.toDateTime().isAfter(DateTime.now().withTimeAtStartOfDay())) {
                periodController.disableForwardNav()
            } else {
                periodController.enableForwardNav()
            }
            barChartCompoundView.showEstimate = isCurrentPeriod(currentRequests.periodRequest.interval, currentRequests.periodRequest.startDate.toDateTime(), currentRequests.periodRequest.endDate.toDateTime())
            if (usageScreen.barGraphData.isNotEmpty()) {
                barChartCompoundView.setData(
                    barData = usageScreen.bars,
                    usageTarget = usageScreen.usageTarget,
                    periodSelection = period,
                    showCost = usageScreenState.showCost()!!,
                    interval = usageScreenState.currentRequests()!!.periodRequest.interval
                )
                // The listener is built on each render from this render's bar data, whole-home key
                // and requests.
                barChartCompoundView.setBarIndexListener(
                    UsageBarIndexHandler(
                        fragment,
                        barGraphData,
                        wholeHome,
                        currentRequests
                    )
                )

                // This is the position of the whole-home bar whose start time matches the
                // breakdown's start time, or -1 when none matches; getValue throws if wholeHome is
                // absent from either map.
                val selectedIndex: Int = barGraphData.getValue(wholeHome).indexOfFirst { it.startTime == breakdownData.getValue(wholeHome).startTime }

                barChartCompoundView.setSelectedIndex(selectedIndex)

                barChartCompoundView.showBarGraphWeather(weatherList.map { it.toAveragedWeather() }.toBarChartWeatherList())

                // The year-over-year card applies only to month and bill intervals. currentYoY
                // must contain wholeHome, while a missing previousYoY entry becomes null.
                val currentYoy: UIYearOverYearComparison? = when (currentRequests.periodRequest.interval) {
                    IntervalConstants.month, IntervalConstants.bill -> {
                        UIYearOverYearComparison(
                            usageScreen.currentYoY.getValue(wholeHome),
                            usageScreen.previousYoY[wholeHome]
                        )
                    }
                    else -> null
                }

                // The breakdown drops the whole-home entry and keeps things with at least 0.10
                // units, e.g. 0.09 is dropped and 0.10 kept; a null totalUnit counts as 0.0 and is
                // dropped.
                bottomSheetData = BrainStemBottomSheetData(
                    wholeHomeUsage = breakdownData.getValue(wholeHome),
                    estimate = breakdownData.getValue(wholeHome).forecast?.totalUnit,
                    usageTarget = usageScreen.usageTarget,
                    thingTypes = usageScreen.thingTypes,
                    breakdown = breakdownData.minus(wholeHome).filter { (it.value.totalUnit ?: 0.0) >= .10 } ,
                    yoy = currentYoy
                )

                // Only the Boolean first half of the pair is read here.
                val enableFiltersState = usageScreenState.enableFilters()!!
                if (enableFiltersState.first) {
                    periodController.animateFilterEnabled()
                } else {
                    periodController.animateFilterDisabled()
                }

                // This first setData passes no time-of-use pair; for day intervals with loaded
                // minute data it is repeated further down with that pair.
                controller.setData(
                    currentRequests.periodRequest,
                    bottomSheetData,
                    if (enableFiltersState.first) usageScreenState.usageScreen()!!.things.allThings else null,
                    null
                )

                shouldShowUpsell = shouldShow36HourUpsell(currentRequests.periodRequest.startDate.toDateTime().millis, currentRequests.periodRequest)
                showUpsell(shouldShowUpsell)

                // Cleared on every render that reaches this point, before any dial work.
                disposables.clear()

                // The dial and real-time chart are fed only for day intervals.
                if (currentRequests.periodRequest.interval == IntervalConstants.day) {
                    if ((usageScreenState.minuteSummationData is Success)) {

                        val costContainers = breakdownData.getValue(wholeHome).costContainers
                        val dialData = usageScreenState.minuteSummationData()!!.dialData
                        val realTimeGraphData = usageScreenState.minuteSummationData()!!.realTimeGraphData

                        // Loading ends and the spinner hides before the data is applied, so a
                        // failure inside the try still leaves no spinner.
                        dial.loading = false
                        val averaged24HourData = mapToAveraged24HourData(dialData, breakdownData.getValue(wholeHome).costContainers)
                        rootView.findViewById<ProgressBar>(R.id.dialLoadingProgressBar).visibility = View.GONE

                        val isToday = currentRequests.periodRequest.startDate.toDateTime().isToday()
                        // Days other than today reset the gauge fields before new data is applied.
                        if (!isToday) {
                            dial.resetGaugeFields()
                        }

                        dial.isToday = isToday
                        dial.usageTarget = usageScreen.usageTarget
                        // Weather matches only on an exact millisecond timestamp equal to the
                        // period start; otherwise it is null.
                        dial.weather = weatherList.find { it.timestamp == currentRequests.periodRequest.startDate.toDateTime().millis }
                        // Any exception in this block is printed and the remaining steps are
                        // skipped, including the setData call that carries the time-of-use pair.
                        try {
                            dial.setBrainStemData(dialData.toMutableList(), true, costContainers)
                            realTimeChart.costContainerList = costContainers
                            realTimeChart.wholeHomeFullData = realTimeGraphData
                            dial.dialState = DialState.DIAL_STATE_CONNECTED
                            dial.totalUsage = barGraphData.getValue(wholeHome)[selectedIndex].totalUnit ?: 0.0
                            // When cost is null it is derived from usage via usageToSpending, with
                            // null usage treated as 0.0.
                            dial.totalCost =
                                barGraphData.getValue(wholeHome)[selectedIndex].cost
                                    ?: (barGraphData.getValue(wholeHome)[selectedIndex].totalUnit ?: 0.0).usageToSpending()

                            controller.setData(
                                currentRequests.periodRequest,
                                bottomSheetData,
                                if (enableFiltersState.first) usageScreenState.usageScreen()!!.things.allThings else null,
                                if (AppState.isTouCapable()) Pair(averaged24HourData, breakdownData.getValue(wholeHome).costContainers) else null
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (usageScreenState.minuteSummationData is Loading) {

                        // For today, loading is shown only on an empty dial, so existing live
                        // readings stay visible; other days always show loading.
                        if (currentRequests.periodRequest.startDate.toDateTime().isToday()) {
                            if (dial.isDataEmpty()) {
                                showDialLoading()
                            }
                        } else {
                            showDialLoading()
                        }
                    } else {
                        // Any other state, Fail or uninitialized, just stops loading and hides the
                        // spinner.
                        dial.loading = false
                        rootView.findViewById<ProgressBar>(R.id.dialLoadingProgressBar).visibility = View.GONE
                    }
                }

                // The destructuring takes the filtered thing's usage list and the thing itself
                // from the successful result.
                if (usageScreenState.activeThingDialData is Success) {
                    val (activeData: List<DomainUsage>, thing: DomainThing) = usageScreenState.activeThingDialData()!!
                    // Color.parseColor throws on a malformed defaultColor. An unknown thing type
                    // falls back to the R.color.fab color.
                    val dialColor = bottomSheetData?.thingTypes?.firstOrNull { it.name == thing.type }?.let { Color.parseColor(it.defaultColor) } ?: resources.getColor(R.color.fab, null)
                    // The filtered thing's usage is drawn on the dial in its type color.
                    dial.showFilterBrainStem(activeData.toMutableList(), dialColor)
                    dial.loading = false
                    rootView.findViewById<ProgressBar>(R.id.dialLoadingProgressBar).visibility = View.GONE
                    // Each point's dialProgress is its usage divided by the largest whole-home
                    // value, e.g. 0.5 against a maximum of 2.0 gives 0.25. Nothing is drawn if
                    // wholeHomeFullData is empty.
                    if (activeData.any { it.totalUnit != null }) {
                        realTimeChart.wholeHomeFullData.maxByOrNull { it.value }?.let { wholeHomeMax ->
                            realTimeChart.showSecondaryFilter(
                                secondaryList = activeData.map {
                                    RealTimeDataPoint(
                                        value = it.totalUnit ?: 0.0,
                                        cost = it.cost
                                            ?: (it.totalUnit ?: 0.0).usageToSpending(),
                                        timestamp = it.startTime.toDateTime().millis,
                                        dialProgress = ((it.totalUnit ?: 0.0) / wholeHomeMax.value).toFloat()
                                    )
                                },
                                dialColor
                            )
                        }
                    } else {
                        // When every totalUnit is null, flat zero points keep the timestamps, as
                        // long as there are points.
                        if (activeData.isNotEmpty()) {
                            realTimeChart.showSecondaryFilter(
                                secondaryList = activeData.map {
                                    RealTimeDataPoint(
                                        value = 0.0,
                                        cost = 0.0,
                                        timestamp = it.startTime.toDateTime().millis,
                                        dialProgress = 0f
                                    )
                                },
                                dialColor
                            )
                        }
                    }
                } else if (usageScreenState.activeThingDialData is Loading) {
                    // Loading of the filtered dial data reuses the fragment's dial loading
                    // display.
                    showDialLoading()
                } else if (usageScreenState.activeThingDialData is Fail) {

                    dial.loading = false
                    rootView.findViewById<ProgressBar>(R.id.dialLoadingProgressBar).visibility = View.GONE

                    // On failure the filter dial is emptied with color 0, but the secondary
                    // real-time series is left as it was.
                    dial.showFilterBrainStem(listOf<DomainUsage>().toMutableList(), 0)
                } else {
                    // With no filter request, both the filter dial and the secondary real-time
                    // series are cleared.
                    dial.loading = false
                    dial.showFilterBrainStem(listOf<DomainUsage>().toMutableList(), 0)
                    realTimeChart.showSecondaryFilter(listOf(), 0)
                }

                if (usageScreenState.activeFilter is Success) {
                    val filter = usageScreenState.activeFilter()!!
                    // Disaggregated bars use the filter's type color, falling back to R.color.fab
                    // exactly as for the dial.
                    val color = bottomSheetData?.thingTypes?.firstOrNull { it.name == filter.type }?.let { Color.parseColor(it.defaultColor) } ?: resources.getColor(R.color.fab, null)

                    // With no disaggregated bars for this filter, nothing new is drawn.
                    usageScreen.dissagBars[filter]?.let {
                        barChartCompoundView.showDissag(it, Pair(color, color))
                    }
                } else {
                    // Without a successful filter, an empty list with color 0 clears the
                    // disaggregated bars.
                    barChartCompoundView.showDissag(listOf(), Pair(0, 0))
                }

            }
        }
    }

}
