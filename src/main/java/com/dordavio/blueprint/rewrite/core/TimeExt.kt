/*
 * Converts between usage date text and Joda DateTime, and gives week and month bounds. The format
 * carries no zone, so parsing and printing use the default zone.
 */
package com.dordavio.blueprint.rewrite.core

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/** Usage dates are local times in this form, so they sort as text in time order. */
private val usageDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

fun String.toDateTime(): DateTime = usageDateFormat.parseDateTime(this)

fun DateTime.toUsageDateFormat(): String = usageDateFormat.print(this)

fun Long.formatDate(pattern: String): String = DateTimeFormat.forPattern(pattern).print(this)

/**
 * Both ends are inclusive: an instant equal to start or end counts as between.
 */
fun DateTime.isBetween(start: DateTime, end: DateTime): Boolean = !isBefore(start) && !isAfter(end)

/** True when now falls in the bill cycle that starts at this date and ends at [end]. */
fun DateTime.isCurrentBillCycle(end: DateTime): Boolean = DateTime.now().isBetween(this, end)

fun DateTime.startOfWeek(): DateTime = withDayOfWeek(1).withTimeAtStartOfDay()

/**
 * End bounds sit one millisecond before the next start, so with the inclusive isBetween, adjacent
 * weeks or months never share an instant.
 */
fun DateTime.endOfWeek(): DateTime = startOfWeek().plusWeeks(1).minusMillis(1)

fun DateTime.startOfMonth(): DateTime = withDayOfMonth(1).withTimeAtStartOfDay()

fun DateTime.endOfMonth(): DateTime = startOfMonth().plusMonths(1).minusMillis(1)
