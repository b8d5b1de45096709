/*
 * Holds usage query parameters: customer, site and service network ids, start and end dates as
 * strings, an interval, and optional filters.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

/**
 * Only the four nullable fields default to null and may be omitted.
 */
data class BrainStemUsageRequest(
        val customerId: Int,
        val customerSiteId: Int,
        val endDate: String,
        val interval: Interval,
        val groups: List<Group>? = null,
        val serviceNetworkId: Int,
        val startDate: String,
        val fuelTypeId: Int? = null,
        val thingUuid: String? = null,
        val thingCategoryId: Int? = null,
        val includeCalculated: Boolean
)
