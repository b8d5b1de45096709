package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Color
import android.graphics.RectF
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.ui.getTouColor

/** The day's minutes as real-time graph points, each scaled against the day's largest minute. */
fun mapToRealTimeData(minuteItems: List<DomainUsage>): ArrayList<RealTimeDataPoint> {
    val max = minuteItems.maxOfOrNull { it.totalUnit ?: 0.0 } ?: 0.0
    return minuteItems.mapTo(ArrayList()) {
        val value = it.totalUnit ?: 0.0
        RealTimeDataPoint(value, it.cost, it.startTime.toDateTime().millis, if (max > 0) (value / max).toFloat() else 0f)
    }
}

/**
 * One bar per hour of the day with the hour's average minute usage and cost, coloured and keyed by
 * the cost container whose rate interval covers the hour (the first container when none does).
 */
fun mapToAveraged24HourData(minuteItems: List<DomainUsage>, costContainers: List<DomainUsage.CostContainer>): List<HourlyAverageBar> {
    if (minuteItems.isEmpty() || costContainers.isEmpty()) return emptyList()
    val hours = minuteItems.groupBy { it.startTime.toDateTime().hourOfDay }.toSortedMap()
    val averages = hours.mapValues { (_, minutes) -> minutes.map { it.totalUnit ?: 0.0 }.average() }
    val max = averages.values.maxOrNull() ?: 0.0
    return hours.map { (hour, minutes) ->
        val container = costContainers.firstOrNull { container ->
            container.rateIntervalType?.applicability?.let { hour * 60 in (it.start ?: 0)..(it.end ?: 0) } ?: false
        } ?: costContainers.first()
        val average = averages.getValue(hour)
        HourlyAverageBar(
            totalUnit = average,
            startTime = minutes.first().startTime,
            scaleFactor = if (max > 0) (average / max).toFloat() else 0f,
            barRectF = RectF(),
            unitCost = container.rateIntervalType?.unitCost,
            rateGroupId = container.rateGroupingId,
            barColor = Color.parseColor(container.getTouColor()),
            cost = minutes.mapNotNull { it.cost }.takeIf { it.isNotEmpty() }?.average(),
            description = container.rateGroup?.description ?: ""
        )
    }
}
