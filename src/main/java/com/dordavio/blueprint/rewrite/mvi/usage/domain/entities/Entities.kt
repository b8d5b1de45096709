/*
 * Defines the usage domain's core entities. These are the granularity keys and the Interval
 * presets built from them, DomainThing with category filtering, rate groups and intervals, and the
 * customer-find request with its default grouping of one group per fuel. Granularities travel as
 * API strings inside Interval and are turned back into enum values by key.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

/** A usage granularity as the API names it. */
data class Interval(val granularity: String)

enum class GranularityTypeConstants(val key: String) {
    MINUTE("minute"),
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    BILLING_PERIOD("billingPeriod"),
    INTERVAL("interval")
}

object IntervalConstants {
    val minute = Interval(GranularityTypeConstants.MINUTE.key)
    val interval = Interval(GranularityTypeConstants.INTERVAL.key)
    // Hourly readings are the interval data of the networks that have them.
    val hour = Interval(GranularityTypeConstants.INTERVAL.key)
    val day = Interval(GranularityTypeConstants.DAY.key)
    val week = Interval(GranularityTypeConstants.WEEK.key)
    val month = Interval(GranularityTypeConstants.MONTH.key)
    val bill = Interval(GranularityTypeConstants.BILLING_PERIOD.key)
}

/**
 * Exact, case-sensitive match on key; an unmatched string such as "hour" or "Day" makes first
 * throw NoSuchElementException.
 */
fun String.toDomainGranularityType(): GranularityTypeConstants =
    GranularityTypeConstants.values().first { it.key == this }

/**
 * Identity overload, so callers holding either a key string or the enum can use the same name.
 */
fun GranularityTypeConstants.toDomainGranularityType(): GranularityTypeConstants = this

/** A metered thing of the customer's site: a whole-home meter or a device. */
data class DomainThing(
    val uuid: String = "",
    val name: String? = null,
    val type: String? = null,
    val category: String? = null,
    val isPrimaryMeter: Boolean = false,
    val fuelTypeId: Int? = null,
    val siteId: Int? = null,
    val id: String = uuid,
    val idx: String = "",
    val updatedNm: String = "",
    val createdNm: String = "",
    val sourceAssociation: String? = null,
    val minimumGranularityType: String? = null
) {
    fun currentSourceAssociation(): String? = sourceAssociation
}

data class DomainThingType(val name: String, val defaultColor: String)

/** A rate group; colorCode is hex without '#'. */
data class DomainRateGroup(val id: Int, val description: String, val fuelTypeId: Int, val colorCode: String? = null)

/** A rate interval: its cost per unit and the minutes of the day (start..end, inclusive) it covers. */
data class DomainRateIntervalType(
    val id: Int,
    val name: String,
    val rateGroupingId: Int,
    val unitCost: Double?,
    val applicability: Applicability? = null
)

data class Applicability(val start: Int? = null, val end: Int? = null)

/** A group of meters a request covers, by fuel. */
data class Group(val name: String, val fuelTypeId: Int)

/**
 * Follows FuelType declaration order: one Group per fuel, named by its shortName and keyed by its
 * value.
 */
fun defaultMeterGrouping(): List<Group> = FuelType.values().map { Group(it.shortName, it.value) }

data class BrainStemCustomerFindRequest(
    val customerId: Int,
    val serviceNetworkId: Int,
    val siteId: Int,
    val meters: List<Group>
)

/**
 * Entries are lowercase because filterByCategory compares their names with the category strings a
 * DomainThing carries.
 */
enum class ThingCategoryConstants {
    wholeHomeMeter,
    device
}

/** The categories the usage screen filters by. */
val categoriesForFilters: List<ThingCategoryConstants> = ThingCategoryConstants.values().toList()

/**
 * A null category never matches, and an empty categories list keeps nothing. Example: [device]
 * keeps a thing with category "device" and drops one with "wholeHomeMeter".
 */
fun List<DomainThing>.filterByCategory(categories: List<ThingCategoryConstants>): List<DomainThing> =
    filter { thing -> categories.any { it.name == thing.category } }
