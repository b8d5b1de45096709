/*
 * Provides Joda-Time helpers for usage reporting, built on fixed interval lengths in milliseconds.
 * nextDateTime steps a time to the start of the next reporting bucket for a ReportType. The
 * isToday, isThisWeek, isThisMonth and isThisYear checks truncate a value and compare it with
 * DateTime.now(). prettyPrint uses those checks to pick a relative label such as Today before
 * falling back to formatted dates. Values built from epoch millis here use the JVM default zone.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.formatDate
import com.dordavio.blueprint.rewrite.core.isBetween
import com.dordavio.blueprint.rewrite.core.isCurrentBillCycle
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Minutes
import org.joda.time.Months
import org.joda.time.Weeks

private const val millisInSecond = 1000L
private const val secondsInMinute = 60
private const val hoursInDay = 24

const val minutesInQuarterHour = 15
const val minutesInHalfHour = 30
const val minutesInHour = 60
const val daysInWeek = 7
const val daysInYear = 365
const val monthsInYear = 12
/**
 * 24 * 60 = 1440 minutes, and minutesInWeek is 7 * 1440 = 10080.
 */
const val minutesInDay = hoursInDay * minutesInHour
const val minutesInWeek = daysInWeek * minutesInDay

/**
 * Inferred as Long because millisInSecond is Long, giving 60000; every millis constant below
 * builds on it.
 */
const val millisInMinute = secondsInMinute * millisInSecond
const val millisInQuarterHour = minutesInQuarterHour * millisInMinute
const val millisInHalfHour = minutesInHalfHour * millisInMinute
const val millisInHour = minutesInHour * millisInMinute
/**
 * A fixed 24-hour day of 86,400,000 ms, so a day with a DST change is not measured exactly.
 */
const val millisInDay = hoursInDay * millisInHour
const val millisInWeek = daysInWeek * millisInDay

/**
 * Measures the calendar month containing epoch, in the default zone, as next month's start minus
 * this month's start. For any time in February 2021 that is 28 days, or 2,419,200,000 ms.
 */
fun millisInMonth(epoch: Long): Long = DateTime(epoch).plusMonths(1).withTimeAtStartOfMonth().millis - DateTime(epoch).withTimeAtStartOfMonth().millis

/**
 * startEpoch matters only for BY_MONTH, since month length varies; any ReportType not listed
 * throws.
 */
fun intervalInMillis(reportType: ReportType, startEpoch: Long): Long {
    return when (reportType) {
        ReportType.BY_MINUTE -> millisInMinute
        ReportType.BY_QUARTER_HOUR -> millisInQuarterHour
        ReportType.BY_HALF_HOUR -> millisInHalfHour
        ReportType.BY_HOUR -> millisInHour
        ReportType.BY_DAY -> millisInDay
        ReportType.BY_WEEK -> millisInWeek
        ReportType.BY_MONTH -> millisInMonth(startEpoch)
        else -> throw Exception("Invalid Report Type")
    }
}

/** Shifts [millis] by this zone's current offset from UTC. */
fun DateTimeZone.toTimeZone(millis: Long): Long {
    val dt = DateTime.now()
    // The offset is taken at the present instant, not at millis; for UTC+1 it is 3,600,000.
    val offsetMillis = this.getOffset(dt)
    return millis + offsetMillis
}

fun getCurrentSiteTimeZone(): DateTimeZone {
    // When site is null, Joda's forTimeZone(null) returns the default zone.
    return DateTimeZone.forTimeZone(DordavioApp.site?.timeZone)
}

/**
 * Joda's ISO day-of-week minimum is Monday, so weeks start on Monday at 00:00.
 */
fun DateTime.withTimeAtStartOfWeek() = dayOfWeek().withMinimumValue().withTimeAtStartOfDay()

fun DateTime.withTimeAtStartOfMonth() = dayOfMonth().withMinimumValue().withTimeAtStartOfDay()

fun DateTime.withTimeAtStartOfYear() = withMonthOfYear(1).withTimeAtStartOfMonth()

/**
 * Clears only seconds and millis; the minute stays as is.
 */
fun DateTime.withTimeAtStartOfMinute() = secondOfMinute().withMinimumValue().millisOfSecond().withMinimumValue()

/**
 * Joda counts whole units only, and the result is negative when other is earlier than this; the
 * three helpers below work the same way.
 */
fun DateTime.minutesBetween(other: DateTime): Int {
    return Minutes.minutesBetween(this, other).minutes
}

fun DateTime.daysBetween(other: DateTime): Int {
    return Days.daysBetween(this, other).days
}

fun DateTime.weeksBetween(other: DateTime): Int {
    return Weeks.weeksBetween(this, other).weeks
}

fun DateTime.monthsBetween(other: DateTime): Int {
    return Months.monthsBetween(this, other).months
}

fun DateTime.isAfterOrEqualTo(other: DateTime): Boolean = this.isAfter(other) || this.isEqual(other)

/**
 * A bill interval is current when this falls in the request's own start/end range, not a range
 * measured from now.
 */
fun DateTime.isCurrentPeriod(request: BrainStemUsageRequest): Boolean = when (request.interval) {
    IntervalConstants.day -> this.isToday()
    IntervalConstants.week -> this.isThisWeek()
    IntervalConstants.month -> this.isThisMonth()
    IntervalConstants.bill -> this.isBetween(request.startDate.toDateTime(), request.endDate.toDateTime())
    else -> false
}

/**
 * Same choice as the extension above, but tests a start/end pair and uses isCurrentBillCycle for
 * bills.
 */
fun isCurrentPeriod(interval: Interval, start: DateTime, end: DateTime): Boolean = when (interval) {
    IntervalConstants.day -> start.isToday()
    IntervalConstants.week -> start.isThisWeek()
    IntervalConstants.month -> start.isThisMonth()
    IntervalConstants.bill -> start.isCurrentBillCycle(end)
    else -> false
}

/**
 * Compares start-of-day millis, so any time on the previous calendar day matches.
 */
fun DateTime.isYesterday(): Boolean {
    val dateTimeAtStartOfDay = this.withTimeAtStartOfDay().millis
    val now = DateTime.now()
    return dateTimeAtStartOfDay == now.minusDays(1)
            .withTimeAtStartOfDay().millis
}

fun DateTime.isToday(): Boolean {
    val dateTimeAtStartOfDay = withTimeAtStartOfDay().millis
    val now = DateTime.now().withTimeAtStartOfDay()
    return dateTimeAtStartOfDay == now.millis
}

fun DateTime.isThisWeek(): Boolean {
    val weekAtStart = withTimeAtStartOfWeek()
    val now = DateTime.now()
    // Joda DateTime equality also compares chronology and zone, so the same week start in another
    // zone gives false.
    return weekAtStart == now.withTimeAtStartOfWeek()
}

fun DateTime.isThisMonth(): Boolean {
    val monthAtStart = withTimeAtStartOfMonth()
    val now = DateTime.now()
    return monthAtStart == now.withTimeAtStartOfMonth()
}

fun DateTime.isThisYear(): Boolean {
    val yearAtStart = withTimeAtStartOfYear()
    val now = DateTime.now()
    return yearAtStart == now.withTimeAtStartOfYear()
}

/**
 * Converts through Long.toDateTime, so the check runs in the default zone.
 */
fun Long.isToday(): Boolean {
    return this.toDateTime().isToday()
}

fun Long.isThisWeek(): Boolean {
    return this.toDateTime().isThisWeek()
}

fun Long.isThisMonth(): Boolean {
    return this.toDateTime().isThisMonth()
}

fun Long.isThisYear(): Boolean {
    return this.toDateTime().isThisYear()
}

/**
 * Steps forward from the current value, not from a bucket boundary. For example, 10:07:45 with
 * BY_QUARTER_HOUR gives 10:22:00, while BY_HOUR gives 11:00:00. BY_WEEK moves to the Monday of the
 * following week at 00:00.
 */
fun DateTime.nextDateTime(reportType: ReportType): DateTime {
    return when (reportType) {
        ReportType.BY_MINUTE -> plusMinutes(1).withTimeAtStartOfMinute()
        ReportType.BY_QUARTER_HOUR -> plusMinutes(minutesInQuarterHour).withTimeAtStartOfMinute()
        ReportType.BY_HALF_HOUR -> plusMinutes(minutesInHalfHour).withTimeAtStartOfMinute()
        ReportType.BY_HOUR -> plusHours(1).minuteOfHour().withMinimumValue().withTimeAtStartOfMinute()
        ReportType.BY_DAY -> plusDays(1).withTimeAtStartOfDay()
        ReportType.BY_WEEK -> plusWeeks(1).withDayOfWeek(1).withTimeAtStartOfDay()
        ReportType.BY_MONTH -> plusMonths(1).withTimeAtStartOfMonth()
        else -> throw Exception("Invalid Report Type")
    }
}

fun Usage.dateTime(): DateTime {
    return DateTime(startTime)
}

/**
 * Each listed type is passed on; any other ReportType throws before startTime is read.
 */
fun Usage.nextDateTime(): DateTime {
    when (reportType) {
        ReportType.BY_MINUTE, ReportType.BY_QUARTER_HOUR, ReportType.BY_HALF_HOUR, ReportType.BY_HOUR, ReportType.BY_DAY, ReportType.BY_WEEK, ReportType.BY_MONTH -> return dateTime().nextDateTime(reportType)
        else -> throw Exception("Invalid Report Type")
    }
}

/**
 * Checking all four endpoints catches partial overlap and one range lying inside the other.
 * Whether ranges that only touch count depends on isBetween.
 */
fun Pair<DateTime, DateTime>.overlapsWith(other: Pair<DateTime, DateTime>): Boolean {
    return first.isBetween(other.first, other.second) ||
            second.isBetween(other.first, other.second) ||
            other.first.isBetween(first, second) ||
            other.second.isBetween(first, second)
}

fun Long.toDateTime() = DateTime(this)

/**
 * Patterns go to formatDate; week and bill ranges use the short month form, for example "03 Mar -
 * 09 Mar".
 */
fun Pair<DateTime, DateTime>.prettyPrint(interval: Interval): String {
    val dtPattern = "dd MMMM"
    val weekPattern = "dd MMM"
    val monthPattern = "MMMM yy"
    val todayString = "Today"
    val yesterdayString = "Yesterday"
    val thisWeekString = "This Week"
    val thisMonthString = "This Month"
    val thisBillString = "This Bill Cycle"

    return when (interval) {
        IntervalConstants.day -> when {
            this.first.isToday() -> todayString
            this.first.isYesterday() -> yesterdayString
            else -> this.first.millis.formatDate(dtPattern)
        }
        IntervalConstants.week -> when {
            this.first.isThisWeek() -> thisWeekString
            else -> "${this.first.millis.formatDate(weekPattern)} - ${this.second.millis.formatDate(weekPattern)}"
        }
        IntervalConstants.month -> when {
            this.first.isThisMonth() -> thisMonthString
            else -> "${this.first.millis.formatDate(monthPattern)}"
        }
        // Outside the current cycle, only the start date is shown.
        IntervalConstants.bill -> when {
            this.first.isCurrentBillCycle(this.second) -> thisBillString
            else -> "${this.first.millis.formatDate(weekPattern)}"
        }
        else -> throw Exception("Invalid Report Type")
    }
}

/** Converts seconds to milliseconds. */
fun Long.inMillis(): Long = this * millisInSecond
