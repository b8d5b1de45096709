/*
 * Builds placeholder usages covering a date range at an interval, and uses them where a list of
 * usages is empty. generateTemplateUsage steps from the range start with nextSlot until it passes
 * the end. The fill helpers call it only for empty lists, and the map form passes each thing its
 * own key.
 */
package com.dordavio.blueprint.rewrite.core

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import org.joda.time.DateTime

/** A span of time, both ends included. */
data class DateRange(val start: DateTime, val end: DateTime)

/**
 * The inclusive end of this date's day, one millisecond before the next midnight.
 */
fun DateTime.endOfDay(): DateTime = withTimeAtStartOfDay().plusDays(1).minusMillis(1)

/** Whether usage date [first] is before usage date [second]. */
fun isBefore(first: String, second: String): Boolean = first.toDateTime().isBefore(second.toDateTime())

/** The start of the slot after [start] at [interval]; a bill is one slot, so it ends the range. */
private fun nextSlot(start: DateTime, interval: Interval, dateRange: DateRange): DateTime = when (interval) {
    /**
     * Intervals are matched by equality. Any other interval jumps one millisecond past the range
     * end, so the loop makes a single usage at the start.
     */
    IntervalConstants.minute -> start.plusMinutes(1)
    IntervalConstants.interval -> start.plusHours(1)
    IntervalConstants.day -> start.plusDays(1)
    IntervalConstants.week -> start.plusWeeks(1)
    IntervalConstants.month -> start.plusMonths(1)
    else -> dateRange.end.plusMillis(1)
}

/**
 * One usage per [interval] slot from the range's start to its end, for [domainThing], each with
 * [total] and [cost]; e.g. 1440 for a day at minute interval.
 */
fun generateTemplateUsage(
    interval: Interval,
    dateRange: DateRange,
    domainThing: DomainThing,
    total: Double? = null,
    cost: Double? = null
): List<DomainUsage> {
    val usages = mutableListOf<DomainUsage>()
    var slot = dateRange.start
    // Both ends are included: 00:00 to 23:59:59.999 at minute interval gives 1440 slots, the last
    // at 23:59. A start after the end gives an empty list.
    while (!slot.isAfter(dateRange.end)) {
        usages += DomainUsage(thing = domainThing, cost = cost, startTime = slot.toUsageDateFormat(), totalUnit = total)
        // Month steps clamp to shorter months, so from Jan 31 the slots run Feb 28, then Mar 28.
        slot = nextSlot(slot, interval, dateRange)
    }
    return usages
}

/** This list, or the template of [dateRange] at [interval] when it is empty. */
fun List<DomainUsage>.fillWithTemplateIfEmpty(
    interval: Interval,
    dateRange: DateRange,
    thing: DomainThing,
    total: Double? = null,
    cost: Double? = null
): List<DomainUsage> = ifEmpty { generateTemplateUsage(interval, dateRange, thing, total, cost) }

/** Each thing's usages, templated where empty. */
fun Map<DomainThing, List<DomainUsage>>.fillWithTemplateIfEmpty(interval: Interval, dateRange: DateRange): Map<DomainThing, List<DomainUsage>> =
    mapValues { it.value.fillWithTemplateIfEmpty(interval, dateRange, it.key) }
