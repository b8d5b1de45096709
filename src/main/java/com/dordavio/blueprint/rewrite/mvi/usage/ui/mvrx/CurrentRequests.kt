/*
 * Holds the usage screen's request and data records and the Rx Function steps that prepare a
 * thing's minute data for the dial. MinuteIntervalMapper keeps real minute readings when any
 * minute has a total; otherwise it falls back to a Single of hourly usage, which
 * HourIntervalMapper spreads into minutes. MinuteUsageMapper substitutes an empty minute template
 * for the period when a list is empty. The internal wrappers at the end give this package's
 * reducers and handlers the view model's state access.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.core.DateRange
import com.dordavio.blueprint.rewrite.core.fillWithTemplateIfEmpty
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar
import com.dordavio.blueprint.rewrite.widgets.RealTimeDataPoint
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

/** The selected period (bottom sheet, dial) and the span the bar graph shows around it. */
data class CurrentRequests(val periodRequest: BrainStemUsageRequest, val barGraphRequest: BrainStemUsageRequest)

/** The whole-home thing and the things the filters offer. */
data class Things(val wholeHome: DomainThing, val allThings: List<DomainThing>)

/** A day's whole-home minutes for the dial, their hourly averages and the real-time graph's points. */
data class MinuteSummationData(
    val dialData: List<DomainUsage>,
    val averaged24hrData: List<HourlyAverageBar>,
    val realTimeGraphData: ArrayList<RealTimeDataPoint>
)

/** Spreads a thing's hourly usage over the day's 1440 minutes; nothing stays nothing. */
internal class HourIntervalMapper(private val outer: ActiveThingDialDataReducer) : Function<List<DomainUsage>, List<DomainUsage>> {
    /**
     * An empty list is returned as is; otherwise the reducer's model supplies the fuel type for
     * splitToMinutes.
     */
    override fun apply(hourly: List<DomainUsage>): List<DomainUsage> =
        if (hourly.isEmpty()) hourly else with(outer.model) { hourly.splitToMinutes(fuelType) }
}

/** The minute usage when any minute has a total, else the minutes spread from the hourly usage. */
internal class MinuteIntervalMapper(private val hourlySingle: Single<List<DomainUsage>>) : Function<List<DomainUsage>, Single<List<DomainUsage>>> {
    /**
     * Example: 1440 minutes that all have a null totalUnit, or an empty list, switch to
     * hourlySingle; one minute with a total keeps the whole list.
     */
    override fun apply(minutes: List<DomainUsage>): Single<List<DomainUsage>> =
        if (minutes.any { it.totalUnit != null }) Single.just(minutes) else hourlySingle
}

/** The minutes, or the period's empty minute template for the thing when there are none. */
internal class MinuteUsageMapper(private val outer: ActiveThingDialDataReducer, private val period: BrainStemUsageRequest) :
    Function<List<DomainUsage>, List<DomainUsage>> {
    /**
     * The template spans the period's start to end date at minute granularity, for the reducer's
     * thing.
     */
    override fun apply(minutes: List<DomainUsage>): List<DomainUsage> = minutes.fillWithTemplateIfEmpty(
        IntervalConstants.minute,
        DateRange(period.startDate.toDateTime(), period.endDate.toDateTime()),
        outer.domainThing
    )
}

/** Whether the bar graph must move forward too: the new period ends after the graph's last bar. */
internal object ForwardTappedCheck {
    /**
     * Strictly after: a new period ending at the same instant as the graph's last bar gives false.
     */
    operator fun invoke(newRequest: BrainStemUsageRequest, barGraphRequest: BrainStemUsageRequest): Boolean =
        newRequest.endDate.toDateTime().isAfter(barGraphRequest.endDate.toDateTime())
}

/** The view model's state calls, for this package's reducers and handlers taken out of it. */
internal fun BrainStemUsageViewModel.setState(reducer: UsageScreenState.() -> UsageScreenState) = updateState(reducer)

/**
 * The qualified name calls the library's withState, not this extension of the same name.
 */
internal fun BrainStemUsageViewModel.withState(block: (UsageScreenState) -> Unit) = com.airbnb.mvrx.withState(this, block)

internal fun BrainStemUsageViewModel.disposeOnClear(disposable: Disposable) = clearWithViewModel(disposable)
