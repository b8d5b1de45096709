/*
 * Keeps the site's usage targets in step between the API and the UsageTarget table. Network calls
 * parse JSON replies into UsageTarget values, and the table columns hold the same ten fields in
 * the same order as the constructor. Storing replaces rows in one transaction, and a stored target
 * is read back by its energy alias id, which callers pass as the fuel type id.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.data

import com.dordavio.blueprint.Database
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.data.db.bool
import com.dordavio.blueprint.rewrite.core.data.db.exec
import com.dordavio.blueprint.rewrite.core.data.db.rows
import com.dordavio.blueprint.rewrite.core.data.network.apiCall
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.map
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.objects

import io.reactivex.Single

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/** The site's usage targets: on the API, and stored one per fuel type. */
class UsageTargetRepository(private val client: OkHttpClient, private val database: Database) {

    /**
     * Customer and site ids are read each time a path is built, so calls follow the current
     * customer and site.
     */
    private fun path() = "/customers/${DordavioApp.currentCustomerId}/sites/${DordavioApp.siteId}/usageTargets"

    fun getBudgetFromNetwork(): Single<Outcome<List<UsageTarget>>> =
        client.apiCall("GET", path()).map { outcome -> outcome.map { body -> JSONArray(body).objects().map { it.toUsageTarget() } } }

    /**
     * The whole target is sent with PUT and the reply is parsed as the updated target; storing it
     * is left to the caller.
     */
    fun updateUsageTarget(usageTarget: UsageTarget): Single<Outcome<UsageTarget>> =
        client.apiCall("PUT", path(), usageTarget.toJson()).map { outcome -> outcome.map { JSONObject(it).toUsageTarget() } }

    fun storeUsageTargets(usageTargets: List<UsageTarget>) = database.transaction {
        usageTargets.forEach {
            // Values bind in column order, so the field order here must match the table; isSet
            // binds as 1 or 0.
            database.driver.exec("INSERT OR REPLACE INTO UsageTarget VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", it.energyAliasId, it.customerId,
                it.siteId, it.isSet, it.version, it.lastChanged, it.changedBy, it.targetValue, it.schemeAliasId, it.multiplier)
        }
    }

    /** The stored target of [fuelTypeId], or null. */
    fun getUsageTarget(fuelTypeId: Int): UsageTarget? =
        database.driver.rows("SELECT * FROM UsageTarget WHERE energyAliasId = ?", fuelTypeId) {
            // Columns are read by position in the stored order. A null in any column but isSet
            // throws, and isSet is true only for 1.
            UsageTarget(it.getLong(0)!!.toInt(), it.getLong(1)!!.toInt(), it.getLong(2)!!.toInt(), it.bool(3), it.getLong(4)!!.toInt(),
                it.getString(5)!!, it.getLong(6)!!.toInt(), it.getDouble(7)!!, it.getLong(8)!!.toInt(), it.getDouble(9)!!)
        }.firstOrNull()

    private fun UsageTarget.toJson() = JSONObject()
        .put("energyAliasId", energyAliasId).put("customerId", customerId).put("siteId", siteId).put("isSet", isSet)
        .put("version", version).put("lastChanged", lastChanged).put("changedBy", changedBy).put("targetValue", targetValue)
        .put("schemeAliasId", schemeAliasId).put("multiplier", multiplier)

    /**
     * A missing key throws JSONException; getInt and getDouble still accept numeric strings.
     */
    private fun JSONObject.toUsageTarget() = UsageTarget(
        getInt("energyAliasId"), getInt("customerId"), getInt("siteId"), getBoolean("isSet"), getInt("version"),
        getString("lastChanged"), getInt("changedBy"), getDouble("targetValue"), getInt("schemeAliasId"), getDouble("multiplier")
    )
}
