package com.dordavio.blueprint.rewrite.mvi.usage.data.entities

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateIntervalType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval

import org.json.JSONArray
import org.json.JSONObject

data class BrainStemRateIntervalTypesRequest(val serviceNetworkId: Int, val customerId: Int)

data class BrainStemRateGroupsRequest(val serviceNetworkId: Int, val customerId: Int)

data class NetworkRateIntervalType(val id: Int, val name: String, val rateGroupingId: Int, val price: Double)

/**
 * intervalTypes is null, not empty, when a period's JSON has no intervalTypes array.
 */
data class NetworkBillingPeriod(val start: String, val end: String, val intervalTypes: List<NetworkRateIntervalType>?)

data class NetworkRateIntervalTypesResponse(val billingPeriods: List<NetworkBillingPeriod>)

data class NetworkRateGroup(val id: Int, val name: String, val fuelTypeId: Int, val colorCode: String?)

data class NetworkThingType(val name: String, val defaultColor: String)

/** The things a customer lookup found. */
class NetworkCustomerFindResponse(private val things: JSONArray) {
    fun toDomainThings(): List<DomainThing> = things.objects().map { it.toDomainThing() }
}

/** Per-thing usages as the API sends them. */
class NetworkUsageResponse(private val thingUsages: JSONArray) {
    /**
     * Keys are whole DomainThing values, so two entries whose things parse equal collapse into
     * one, and the later entry's usages win because associate keeps the last pair for a key. Cost
     * containers that name no granularity or thingUuid take the given interval's granularity and
     * the thing's uuid.
     */
    fun toDomainUsage(interval: Interval): Map<DomainThing, List<DomainUsage>> =
        thingUsages.objects().associate { entry ->
            val thing = entry.getJSONObject("thing").toDomainThing()
            thing to entry.getJSONArray("usages").objects().map { it.toDomainUsage(thing, interval) }
        }
}

@JvmName("rateIntervalTypesToDomain")
fun List<NetworkRateIntervalType>.toDomain(): List<DomainRateIntervalType> =
    map { DomainRateIntervalType(it.id, it.name, it.rateGroupingId, it.price) }

@JvmName("rateGroupsToDomain")
fun List<NetworkRateGroup>.toDomain(): List<DomainRateGroup> = map { DomainRateGroup(it.id, it.name, it.fuelTypeId, it.colorCode) }

@JvmName("thingTypesToDomain")
fun List<NetworkThingType>.toDomain(): List<DomainThingType> = map { DomainThingType(it.name, it.defaultColor) }

/**
 * Indexes 0 until length(), so an empty array gives an empty list; an element that is not an
 * object makes getJSONObject throw.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * isNull is true both for a missing key and for a JSON null, so either gives null here and in the
 * two getters below.
 */
fun JSONObject.doubleOrNull(name: String): Double? = if (isNull(name)) null else getDouble(name)

fun JSONObject.intOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)

fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

/**
 * Only uuid is required. isPrimaryMeter is false when absent, siteId and the remaining fields keep
 * DomainThing's defaults, and id copies uuid.
 */
fun JSONObject.toDomainThing() = DomainThing(
    getString("uuid"), stringOrNull("name"), stringOrNull("type"), stringOrNull("category"),
    optBoolean("isPrimaryMeter"), intOrNull("fuelTypeId"), minimumGranularityType = stringOrNull("minimumGranularityType")
)

/**
 * startTime is required. A missing costContainers array gives an empty list, but each container
 * must carry timeStamp and rateGroupingId. A forecast, when present, must have totalUnit but may
 * lack cost.
 */
private fun JSONObject.toDomainUsage(thing: DomainThing, interval: Interval) = DomainUsage(
    costContainers = optJSONArray("costContainers")?.objects()?.map {
        DomainUsage.CostContainer(
            it.getString("timeStamp"), it.doubleOrNull("totalUnit"), it.doubleOrNull("cost"), it.intOrNull("intervalTypeId"),
            it.getInt("rateGroupingId"), it.stringOrNull("granularity") ?: interval.granularity, it.stringOrNull("thingUuid") ?: thing.uuid
        )
    } ?: emptyList(),
    thing = thing,
    cost = doubleOrNull("cost"),
    startTime = getString("startTime"),
    totalUnit = doubleOrNull("totalUnit"),
    forecast = optJSONObject("forecast")?.let { DomainUsage.Forecast(it.doubleOrNull("cost"), it.getDouble("totalUnit")) }
)

/**
 * Walks each response, then its billingPeriods, then each period's optional intervalTypes; every
 * interval type needs id, name, rateGroupingId and price.
 */
fun JSONArray.toRateIntervalTypesResponses(): List<NetworkRateIntervalTypesResponse> = objects().map { response ->
    NetworkRateIntervalTypesResponse(response.getJSONArray("billingPeriods").objects().map { period ->
        NetworkBillingPeriod(period.getString("start"), period.getString("end"), period.optJSONArray("intervalTypes")?.objects()?.map {
            NetworkRateIntervalType(it.getInt("id"), it.getString("name"), it.getInt("rateGroupingId"), it.getDouble("price"))
        })
    })
}

fun JSONArray.toRateGroups(): List<NetworkRateGroup> =
    objects().map { NetworkRateGroup(it.getInt("id"), it.getString("name"), it.getInt("fuelTypeId"), it.stringOrNull("colorCode")) }

fun JSONArray.toThingTypes(): List<NetworkThingType> =
    objects().map { NetworkThingType(it.getString("name"), it.getString("defaultColor")) }
