/*
 * Joda-Time helpers for usage data: formatting, this-month checks, watt-minute to kWh conversion
 * and counts of weeks, days and report intervals. countBetween sizes a range in slots of a report
 * type, and the MQTT decoder uses its minute count to choose between offsets and raw times.
 */
package com.dordavio.blueprint.rewrite.core

import com.dordavio.blueprint.rewrite.mvi.core.minutesInHalfHour
import com.dordavio.blueprint.rewrite.mvi.core.minutesInHour
import com.dordavio.blueprint.rewrite.mvi.core.minutesInQuarterHour
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Minutes
import org.joda.time.Months
import org.joda.time.Weeks

fun DateTime.formatDate(pattern: String): String = toString(pattern)

/** Minutes since midnight now, which is the index of the current minute in a day's data. */
fun minuteOfDay(): Int = DateTime.now().minuteOfDay

/**
 * Year and month must both match now, so the same month of another year is false.
 */
fun isThisMonth(usage: DomainUsage): Boolean =
    usage.startTime.toDateTime().let { it.year == DateTime.now().year && it.monthOfYear == DateTime.now().monthOfYear }

/** Watt-minutes to kWh. */
fun Double.toKwH(): Double = this / 60_000.0

/** Weeks the month of this date touches, a partial week counting as one. */
fun DateTime.totalWeeksInMonth(): Int {
    val first = dayOfMonth().withMinimumValue()
    val last = dayOfMonth().withMaximumValue()
    // Runs from Monday of the first day's week to Sunday of the last day's week. weeksBetween
    // counts whole weeks, and the span falls six days short of the last one, hence + 1. For
    // example, a 30-day month starting on a Wednesday spans 4 weeks 6 days, giving 5.
    return Weeks.weeksBetween(first.withDayOfWeek(1).withTimeAtStartOfDay(), last.withDayOfWeek(7).withTimeAtStartOfDay()).weeks + 1
}

/** Number of report intervals between two epochs (ms). */
fun countBetween(reportType: ReportType, startEpoch: Long, endEpoch: Long): Int {
    val start = DateTime(startEpoch)
    val end = DateTime(endEpoch)
    return when (reportType) {
        // Counts truncate: 89 minutes give 5 quarter hours, 2 half hours and 1 hour, and calendar
        // units count only whole days, weeks or months.
        ReportType.BY_MINUTE -> Minutes.minutesBetween(start, end).minutes
        ReportType.BY_QUARTER_HOUR -> Minutes.minutesBetween(start, end).minutes / minutesInQuarterHour
        ReportType.BY_HALF_HOUR -> Minutes.minutesBetween(start, end).minutes / minutesInHalfHour
        ReportType.BY_HOUR -> Minutes.minutesBetween(start, end).minutes / minutesInHour
        ReportType.BY_DAY -> Days.daysBetween(start, end).days
        ReportType.BY_WEEK -> Weeks.weeksBetween(start, end).weeks
        // Bill cycles are counted as calendar months.
        ReportType.BY_MONTH, ReportType.BY_BILL_CYCLE -> Months.monthsBetween(start, end).months
    }
}

/** Days in the month of [date]. */
fun totalDaysInMonth(date: DateTime): Int = date.dayOfMonth().maximumValue
