/*
 * Builds the API requests for customer lookup, thing types, rate interval types, rate groups and
 * usage. Every call goes through apiCall and maps the resulting Outcome, reading the body text as
 * a JSON array and turning it into the matching network type. POST calls send org.json objects as
 * their body, while GET calls put their filters in the query string.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data

import com.dordavio.blueprint.rewrite.core.data.network.apiCall
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.map
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateGroupsRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateIntervalTypesRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkCustomerFindResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateIntervalTypesResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkThingType
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkUsageResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.toRateGroups
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.toRateIntervalTypesResponses
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.toThingTypes
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemCustomerFindRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Group

import io.reactivex.Single

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/** The API's customer, rate and usage calls. */
class UsageNetworkDataSource(private val client: OkHttpClient) {

    /**
     * Sends meters as an array of objects with name and fuelTypeId, built by toJson below.
     * NetworkCustomerFindResponse then reads the whole response array.
     */
    fun findCustomer(request: BrainStemCustomerFindRequest): Single<Outcome<NetworkCustomerFindResponse>> =
        client.apiCall("POST", "/customers/find", JSONObject()
            .put("customerId", request.customerId)
            .put("serviceNetworkId", request.serviceNetworkId)
            .put("siteId", request.siteId)
            .put("meters", request.meters.toJson())
        ).map { outcome -> outcome.map { NetworkCustomerFindResponse(JSONArray(it)) } }

    fun getThingTypes(): Single<Outcome<List<NetworkThingType>>> =
        client.apiCall("GET", "/thingTypes").map { outcome -> outcome.map { JSONArray(it).toThingTypes() } }

    /**
     * Passes the request's service network id and customer id as query parameters; getRateGroups
     * sends the same pair. The reply is read as an array of interval types.
     */
    fun getRateIntervalTypes(request: BrainStemRateIntervalTypesRequest): Single<Outcome<List<NetworkRateIntervalTypesResponse>>> =
        client.apiCall("GET", "/rateIntervalTypes?serviceNetworkId=${request.serviceNetworkId}&customerId=${request.customerId}")
            .map { outcome -> outcome.map { JSONArray(it).toRateIntervalTypesResponses() } }

    fun getRateGroups(request: BrainStemRateGroupsRequest): Single<Outcome<List<NetworkRateGroup>>> =
        client.apiCall("GET", "/rateGroups?serviceNetworkId=${request.serviceNetworkId}&customerId=${request.customerId}")
            .map { outcome -> outcome.map { JSONArray(it).toRateGroups() } }

    /**
     * Sends the request's date range, interval granularity and filters. org.json drops a key whose
     * value is null, so groups is left out when the request has none.
     */
    fun getUsage(request: BrainStemUsageRequest): Single<Outcome<NetworkUsageResponse>> =
        client.apiCall("POST", "/usage", JSONObject()
            .put("customerId", request.customerId)
            .put("customerSiteId", request.customerSiteId)
            .put("serviceNetworkId", request.serviceNetworkId)
            .put("startDate", request.startDate)
            .put("endDate", request.endDate)
            .put("granularity", request.interval.granularity)
            .put("groups", request.groups?.toJson())
            .put("fuelTypeId", request.fuelTypeId)
            .put("thingUuid", request.thingUuid)
            .put("thingCategoryId", request.thingCategoryId)
            .put("includeCalculated", request.includeCalculated)
        ).map { outcome -> outcome.map { NetworkUsageResponse(JSONArray(it)) } }

    /**
     * Turns each Group into an object with its name and fuelTypeId; an empty list gives an empty
     * array.
     */
    private fun List<Group>.toJson() = JSONArray(map { JSONObject().put("name", it.name).put("fuelTypeId", it.fuelTypeId) })
}
