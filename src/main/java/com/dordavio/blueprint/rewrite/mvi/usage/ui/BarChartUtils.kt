/*
 * Turns DomainUsage records into Bar and BarStack chart models for a usage bar chart, showing
 * either energy or cost. toBars and toDissagBars first work out one shared scale maximum from the
 * largest bar, the usage target and the current period's forecast or estimate. They then map each
 * usage to a BarStack: a total bar plus one segment per cost container, all scaled against that
 * same maximum. flagLabel and xAxisLabel format each bar's time span by interval, and the
 * costString helpers render a bar's cost with a currency prefix.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import android.graphics.RectF
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toKwH
import com.dordavio.blueprint.rewrite.mvi.core.isCurrentPeriod
import com.dordavio.blueprint.rewrite.mvi.core.isThisWeek
import com.dordavio.blueprint.rewrite.mvi.core.withTimeAtStartOfWeek
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.util.getEnergyToCostMultiplier
import com.dordavio.blueprint.rewrite.usage.calculateEstimate
import com.dordavio.blueprint.rewrite.usage.scaleToMaxVal
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.rewrite.widgets.Bar
import com.dordavio.blueprint.rewrite.widgets.BarStack
import com.dordavio.blueprint.rewrite.widgets.formatSpendingValue
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import kotlin.math.abs
import kotlin.math.max

/**
 * Fallback segment color, already carrying the leading '#', used when a rate group has no color
 * code.
 */
const val defaultTouColor = "#2C82F9"

/**
 * Picks the format by interval. Day shows startTime as "MMM d", and month shows the full month
 * name. Any other interval ignores this usage's time and shows the request's start and end dates
 * as a range.
 */
fun DomainUsage.flagLabel(request: BrainStemUsageRequest): String {
    return when (request.interval) {
        IntervalConstants.day -> DateTimeFormat.forPattern("MMM d")
                .print(this.startTime.toDateTime())
        IntervalConstants.week -> {
            // Adds a week, moves to the start of that week via withTimeAtStartOfWeek, then steps
            // back a day, giving the last day before the next week starts.
            val endOfThisWeek = DateTime(startTime.toDateTime())
                    .plusWeeks(1)
                    .withTimeAtStartOfWeek()
                    .minusDays(1)
                    .withTimeAtStartOfDay()
            (DateTimeFormat.forPattern("MMM d").print(startTime.toDateTime())
                    + " - "
                    + DateTimeFormat.forPattern("MMM d").print(endOfThisWeek.millis))
        }
        IntervalConstants.month -> DateTimeFormat.forPattern("MMMM").print(startTime.toDateTime())
        else -> (DateTimeFormat.forPattern("MMM d").print(request.startDate.toDateTime())
                + " - "
                + DateTimeFormat.forPattern("MMM d").print(request.endDate.toDateTime()))
    }
}

fun DomainUsage.xAxisLabel(interval: Interval): String {
    return when (interval) {
        // dropLast removes exactly one character, whatever length the locale's short day name has.
        IntervalConstants.day -> DateTimeFormat.forPattern("EE").print(startTime.toDateTime())
                .uppercase().run { dropLast(1) } // Shortens e.g. "SUN" to "SU"
        IntervalConstants.week -> {
            // The week containing now gets a fixed label instead of a date range.
            if (DateTime(startTime.toDateTime()).isThisWeek()) "This Week"
            else {
                val monthLabel = DateTimeFormat.forPattern("MMM").print(startTime.toDateTime())
                val startDayLabel = DateTimeFormat.forPattern("dd").print(startTime.toDateTime())
                val endOfThisWeek = startTime.toDateTime()
                        .plusWeeks(1)
                        .withTimeAtStartOfWeek()
                        .minusDays(1)
                        .withTimeAtStartOfDay()
                val endMonthLabel = DateTimeFormat.forPattern("MMM")
                        .print(endOfThisWeek.millis)
                val endDayLabel = DateTimeFormat.forPattern("dd")
                        .print(endOfThisWeek.millis)
                // The month name is printed once when the week stays in one month ("MMM 03 - 09")
                // and twice when it crosses months. "dd" keeps both days zero-padded.
                if (monthLabel == endMonthLabel) {
                    "$monthLabel $startDayLabel - $endDayLabel"
                } else {
                    "$monthLabel $startDayLabel - $endMonthLabel $endDayLabel"
                }
            }
        }
        IntervalConstants.month -> DateTimeFormat.forPattern("MMM").print(startTime.toDateTime())
        else -> {
            // Intervals other than day, week and month label each bar with its own start as "MMM
            // dd".
            val monthLabel = DateTimeFormat.forPattern("MMM").print(startTime.toDateTime())
            val dayLabel = DateTimeFormat.forPattern("dd").print(startTime.toDateTime())
            "$monthLabel $dayLabel"
        }
    }
}

/**
 * Bar height is |totalUnit| scaled against maxVal, and a null totalUnit gives 0. The estimate
 * arguments are filled only when calculateEstimate is true. Inside the body the Boolean parameter
 * cannot be invoked, so calculateEstimate(...) calls resolve to the imported function. Estimated
 * usage prefers forecast.totalUnit. Estimated cost prefers forecast.cost, then forecast.totalUnit
 * converted with usageToSpending, then a computed estimate.
 */
fun DomainUsage.toEnergyTouBar(maxVal: Double, request: BrainStemUsageRequest, calculateEstimate: Boolean = false): Bar {
    return Bar(
            abs(totalUnit?.scaleToMaxVal(maxVal, 0.0) ?: 0.0),
            totalUnit,
            cost,
            RectF(),
            flagLabel(request),
            xAxisLabel(request.interval),
            if (calculateEstimate) forecast?.totalUnit ?: calculateEstimate(request.interval, false) else null,
            if(calculateEstimate) forecast?.cost ?:
            forecast?.totalUnit?.run { usageToSpending() } ?:
            calculateEstimate(request.interval, true) else null
    )
}

/**
 * Height comes from cost, or, when cost is null, from totalUnit (0.0 if null) converted with
 * usageToSpending. The raw totalUnit and cost are still passed unchanged.
 */
fun DomainUsage.toCostTouBar(maxVal: Double, request: BrainStemUsageRequest, calculateEstimate: Boolean = false): Bar {
    val thisCost = cost ?: (totalUnit ?: 0.0).usageToSpending()
    return Bar(
            abs(thisCost.scaleToMaxVal(maxVal, 0.0)),
            totalUnit,
            cost,
            RectF(),
            flagLabel(request),
            xAxisLabel(request.interval),
            if (calculateEstimate) forecast?.totalUnit ?: calculateEstimate(request.interval, false) else null,
            if(calculateEstimate) forecast?.cost ?:
            forecast?.totalUnit?.run { usageToSpending() } ?:
            calculateEstimate(request.interval, true) else null
    )
}

/**
 * Estimates depend on whether the request's start date is in the current period, not this usage's
 * startTime. They come only from calculateEstimate, with no forecast lookup.
 */
fun DomainUsage.toBar(maxVal: Double, request: BrainStemUsageRequest): Bar {
    return Bar(
            abs(totalUnit?.scaleToMaxVal(maxVal, 0.0) ?: 0.0),
            totalUnit,
            cost,
            RectF(),
            flagLabel(request),
            xAxisLabel(request.interval),
            if(request.startDate.toDateTime().isCurrentPeriod(request)) calculateEstimate(request.interval, false) else null,
            if(request.startDate.toDateTime().isCurrentPeriod(request)) calculateEstimate(request.interval, true) else null
            )
}

/**
 * Segment bar with empty labels and no estimates. cost fills both value slots, and rateGroupingId
 * is passed so the segment can be tied back to its rate group.
 */
fun DomainUsage.CostContainer.toCostTouBar(maxVal: Double): Bar {
    return Bar(
            abs(cost?.scaleToMaxVal(maxVal, 0.0) ?: 0.0),
            cost,
            cost,
            RectF(),
            "",
            "",
            null,
            null,
            touPeakColor = getTouColor(),
            description = rateGroup?.description ?: "",
            rateGroupId = rateGroupingId
    )
}

/**
 * Energy segment: height from totalUnit, with no rate group id attached.
 */
fun DomainUsage.CostContainer.toTouBar(maxVal: Double): Bar {
    return Bar(
            abs(totalUnit?.scaleToMaxVal(maxVal, 0.0) ?: 0.0),
            totalUnit,
            cost,
            RectF(),
            "",
            "",
            null,
            null,
            touPeakColor = getTouColor(),
            description = rateGroup?.description ?: ""
    )
}

/**
 * Prefixes the rate group's colorCode with '#', so "2C82F9" becomes "#2C82F9".
 */
fun DomainUsage.CostContainer.getTouColor() = rateGroup?.colorCode
        ?.run { "#$this" }
        ?: defaultTouColor

/**
 * The total bar carries estimates only when this usage's startTime is in the current period.
 * Segments sort by descending totalUnit, and Kotlin orders nulls lowest, so null totals come last.
 */
fun DomainUsage.toEnergyBarChartDomainThing(maxVal: Double, request: BrainStemUsageRequest): BarStack {
    return BarStack(
            toEnergyTouBar(maxVal, request, startTime.toDateTime().isCurrentPeriod(request)),
            costContainers.sortedByDescending { it.totalUnit }.map { costContainer ->
                costContainer.toTouBar(maxVal)
            }
    )
}

/**
 * Segment order still uses totalUnit, so cost segments follow the energy ranking rather than the
 * cost ranking.
 */
fun DomainUsage.toCostBarChartDomainThing(maxVal: Double, request: BrainStemUsageRequest): BarStack {
    return BarStack(
            toCostTouBar(maxVal, request, startTime.toDateTime().isCurrentPeriod(request)),
            costContainers.sortedByDescending { it.totalUnit }.map { costContainer ->
                costContainer.toCostTouBar(maxVal)
            }
    )
}

/**
 * All bars share one largestVal so heights are comparable. For example, usages 4.0 and 7.5, a
 * target converting to 6.0 and an estimate of 9.0 give 9.0, so the estimated bar still fits.
 */
fun List<DomainUsage>.toBars(request: BrainStemUsageRequest, usageTargetVal: Double, showCost: Boolean): List<BarStack> {
    return if (!showCost) {
        val currentPeriodTargetVal =
                if (any { it.startTime.toDateTime().isCurrentPeriod(request) }) {
                    firstOrNull { it.startTime.toDateTime().isCurrentPeriod(request) }?.run {
                        forecast?.totalUnit ?: calculateEstimate(
                                request.interval,
                                false
                        )
                    } ?: 0.0
                } else 0.0
        // The entry with the largest absolute totalUnit is chosen, but its signed totalUnit is
        // used. An empty list gives 0.0.
        val maxBarVal = sortedByDescending { abs(it.totalUnit ?: 0.0) }.firstOrNull()?.totalUnit ?: 0.0
        // In energy mode the target is converted with toKwH before comparing; cost mode at 205
        // uses it as given.
        val largestVal = max(max(maxBarVal,  usageTargetVal.toKwH()), currentPeriodTargetVal)
        map { it.toEnergyBarChartDomainThing(largestVal, request) }
    } else {val currentPeriodTargetVal =
            if (any { it.startTime.toDateTime().isCurrentPeriod(request) }) {
                firstOrNull { it.startTime.toDateTime().isCurrentPeriod(request) }?.run {
                    // Same fallback order as the bar's own estimated cost: forecast cost, then
                    // converted forecast usage, then a computed estimate.
                    forecast?.cost ?: forecast?.totalUnit?.usageToSpending()
                    ?: calculateEstimate(request.interval, true)
                } ?: 0.0
            } else 0.0
        // Ranks by |cost|, or by converted |totalUnit| when cost is null, then recomputes that
        // value for the top entry. An empty list still passes 0.0 through usageToSpending.
        val maxBarVal = sortedByDescending { abs(it.cost ?: abs(it.totalUnit ?: 0.0).usageToSpending()) }.firstOrNull().let { it?.cost ?: abs(it?.totalUnit ?: 0.0).usageToSpending() }
        val largestVal = max(max(abs(maxBarVal),  usageTargetVal), currentPeriodTargetVal)
        map { it.toCostBarChartDomainThing(largestVal, request) }

    }
}

/**
 * Builds bars from this list, but takes the scale and current-period estimate from parentBars.
 * Disaggregated bars therefore share the parent chart's axis.
 */
fun List<DomainUsage>.toDissagBars(request: BrainStemUsageRequest, usageTargetVal: Double, parentBars: List<DomainUsage>, showCost: Boolean): List<BarStack> {
    return if (!showCost) {
        val currentPeriodTargetVal =
                if (parentBars.any { it.startTime.toDateTime().isCurrentPeriod(request) }) {
                    parentBars.firstOrNull { it.startTime.toDateTime().isCurrentPeriod(request) }?.run {
                        forecast?.totalUnit ?: calculateEstimate(
                                request.interval,
                                false
                        )
                    } ?: 0.0
                } else 0.0
        val maxBarVal = parentBars.sortedByDescending { abs(it.totalUnit ?: 0.0) }.firstOrNull()?.totalUnit ?: 0.0
        val largestVal = max(max(maxBarVal,  usageTargetVal.toKwH()), currentPeriodTargetVal)
        map { it.toEnergyBarChartDomainThing(largestVal, request) }
    } else {val currentPeriodTargetVal =
            if (parentBars.any { it.startTime.toDateTime().isCurrentPeriod(request) }) {
                parentBars.firstOrNull { it.startTime.toDateTime().isCurrentPeriod(request) }?.run {
                    forecast?.cost ?: forecast?.totalUnit?.usageToSpending()
                    ?: calculateEstimate(request.interval, true)
                } ?: 0.0
            } else 0.0
        val maxBarVal = parentBars.sortedByDescending { abs(it.cost ?: abs(it.totalUnit ?: 0.0).usageToSpending()) }.firstOrNull().let { it?.cost ?: abs(it?.totalUnit ?: 0.0).usageToSpending() }
        val largestVal = max(max(abs(maxBarVal),  usageTargetVal), currentPeriodTargetVal)
        map { it.toCostBarChartDomainThing(largestVal, request) }

    }
}

/**
 * Returns two color resource ids. Appliance and device categories use the same color twice, and
 * every other category gets the HVAC top and bottom pair.
 */
fun DomainThing.toBarChartColor(): Pair<Int, Int> {
    return if (category == "appliance" || category == "device") Pair(R.color.meteringOnTopGradient, R.color.meteringOnTopGradient)
    else Pair(R.color.hvacOnTopGradient, R.color.hvacOnBottomGradient)
}

/**
 * Prefers the stack's total cost, then its value converted with the fuel type's multiplier, else
 * 0.0, formatted and prefixed with currencyStr.
 */
fun costString(barStack: BarStack, fuelType: FuelType, currencyStr: String): String {
    return currencyStr + (barStack.totalBar.cost?: (barStack.totalBar.value?.usageToSpending(getEnergyToCostMultiplier(fuelType))) ?: 0.0).formatSpendingValue()
}

/**
 * Same fallback chain as above, applied to a single bar.
 */
fun costString(bar: Bar, fuelType: FuelType, currencyStr: String): String {
    return currencyStr + (bar.cost?: bar.value?.usageToSpending(getEnergyToCostMultiplier(fuelType)) ?: 0.0).formatSpendingValue()
}
