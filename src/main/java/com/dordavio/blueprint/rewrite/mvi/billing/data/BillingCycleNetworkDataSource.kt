/*
 * Fetches the current customer's bill cycles from the API. The reply is parsed as an array of
 * years, each holding a cycles array of objects with start and end text, and the parsing runs
 * inside the outcome's map.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.data

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.data.network.apiCall
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycleYear
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.map
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.objects

import io.reactivex.Single

import okhttp3.OkHttpClient

import org.json.JSONArray

/** The current customer's bill periods from the API, grouped by year. */
class BillingCycleNetworkDataSource(private val client: OkHttpClient) {

    /**
     * The customer id is read when getAll is called, not when the Single is subscribed.
     */
    fun getAll(): Single<Outcome<List<BillingCycleYear>>> =
        client.apiCall("GET", "/customers/${DordavioApp.currentCustomerId}/billingCycles").map { outcome ->
            outcome.map { body ->
                JSONArray(body).objects().map { year ->
                    BillingCycleYear(year.getJSONArray("cycles").objects().map { BillingCycle(it.getString("start"), it.getString("end")) })
                }
            }
        }
}
