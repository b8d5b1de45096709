/*
 * Keeps the usage cache in the SQLDelight database: usage rows with their cost containers, things,
 * thing types and rates. Writes run in transactions, so a batch is stored in full or rolled back
 * when a statement throws. Each INSERT OR REPLACE lets a new row replace a stored one that clashes
 * on a unique key. Reads take columns by position, so the index reads below depend on the column
 * list and the table's column order. Time arguments are compared with the stored start-time
 * strings, so they must use the same format.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data

import com.dordavio.blueprint.CostContainer
import com.dordavio.blueprint.Database
import com.dordavio.blueprint.rewrite.core.data.db.bool
import com.dordavio.blueprint.rewrite.core.data.db.exec
import com.dordavio.blueprint.rewrite.core.data.db.int
import com.dordavio.blueprint.rewrite.core.data.db.rows
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateIntervalType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants

import com.squareup.sqldelight.db.SqlCursor

/** The stored usage, cost containers, things, thing types and rates. All calls are synchronous. */
class UsageLocalDataSource(private val database: Database) {
    private val driver = database.driver
    private val usageColumns = "thingUuid, thingName, thingType, thingCategory, isPrimaryMeter, fuelTypeId, startTime, totalUnit, cost, forecastCost, forecastTotalUnit, minimumGranularityType"

    fun storeUsage(usage: Map<DomainThing, List<DomainUsage>>, granularity: GranularityTypeConstants) = database.transaction {
        usage.forEach { (thing, usages) ->
            usages.forEach {
                // Each usage row repeats its thing's fields and the granularity key. A missing
                // forecast stores a null cost and total unit, which reads back as no forecast.
                driver.exec("INSERT OR REPLACE INTO Usage VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    thing.uuid, thing.name, thing.type, thing.category, thing.isPrimaryMeter, thing.fuelTypeId,
                    granularity.key, it.startTime, it.totalUnit, it.cost, it.forecast?.cost, it.forecast?.totalUnit, thing.minimumGranularityType)
                // Containers are inserted through the generated query, inside the same transaction
                // as their usage row.
                it.costContainers.forEach { container ->
                    database.costContainerQueries.insert(CostContainer(container.timeStamp, container.totalUnit, container.cost,
                        container.intervalTypeId, container.rateGroupingId, container.granularity, container.thingUuid))
                }
            }
        }
    }

    /** The usage of every thing between [start] and [end] (inclusive), by thing, in time order. */
    fun getUsage(granularity: String, start: String, end: String, thingUuid: String? = null): Map<DomainThing, List<DomainUsage>> {
        // Containers are keyed by thing uuid and timestamp so each usage row can pick up its own.
        // A null rate grouping becomes 0, and a null granularity becomes the requested one.
        val containers = database.costContainerQueries
            .costContainersBetween(granularity, start, end) { timeStamp, totalUnit, cost, intervalTypeId, rateGroupingId, containerGranularity, uuid ->
                DomainUsage.CostContainer(timeStamp, totalUnit, cost, intervalTypeId, rateGroupingId ?: 0, containerGranularity ?: granularity, uuid ?: "")
            }
            .executeAsList()
            .groupBy { it.thingUuid to it.timeStamp }
        // thingUuid is bound twice. When it is null the first test passes and every thing is
        // returned; otherwise only that thing's rows come back. A row with no matching containers
        // gets an empty list.
        return driver.rows("SELECT $usageColumns FROM Usage WHERE granularity = ? AND startTime BETWEEN ? AND ? AND (? IS NULL OR thingUuid = ?) ORDER BY startTime",
            granularity, start, end, thingUuid, thingUuid) { it.toDomainUsage() }
            .map { it.copy(costContainers = containers[it.thing.uuid to it.startTime] ?: emptyList()) }
            .groupBy { it.thing }
    }

    /** The rows at the latest stored start time of [granularity]. */
    fun getLatestUsage(granularity: String): List<DomainUsage> =
        driver.rows("SELECT $usageColumns FROM Usage WHERE granularity = ? AND startTime = (SELECT MAX(startTime) FROM Usage WHERE granularity = ?)",
            granularity, granularity) { it.toDomainUsage() }

    /**
     * BETWEEN is inclusive at both ends, while hasAnyNotNullAfter counts only start times strictly
     * after the given one. Every check looks at one granularity only.
     */
    fun hasAnyBetween(granularity: String, start: String, end: String): Boolean =
        exists("SELECT 1 FROM Usage WHERE granularity = ? AND startTime BETWEEN ? AND ?", granularity, start, end)

    fun hasAnyNotNullAfter(granularity: String, after: String): Boolean =
        exists("SELECT 1 FROM Usage WHERE granularity = ? AND totalUnit IS NOT NULL AND startTime > ?", granularity, after)

    fun hasAnyNotNull(granularity: String): Boolean =
        exists("SELECT 1 FROM Usage WHERE granularity = ? AND totalUnit IS NOT NULL", granularity)

    fun anyNegativeValues(granularity: String): Boolean =
        exists("SELECT 1 FROM Usage WHERE granularity = ? AND totalUnit < 0", granularity)

    fun hasAnyCostContainers(): Boolean = database.costContainerQueries.hasAnyCostContainer().executeAsOne()

    /** The earliest stored start time of each granularity. */
    fun getEarliestStartTimes(): Map<String, String> =
        driver.rows("SELECT granularity, MIN(startTime) FROM Usage GROUP BY granularity") { it.getString(0)!! to it.getString(1)!! }.toMap()

    fun storeThings(things: List<DomainThing>) = database.transaction {
        things.forEach {
            driver.exec("INSERT OR REPLACE INTO Thing VALUES (?, ?, ?, ?, ?, ?, ?)", it.uuid, it.name, it.type, it.category, it.isPrimaryMeter, it.fuelTypeId, it.minimumGranularityType)
        }
    }

    /**
     * Reads columns by position in the same order storeThings inserts them; column 6 is
     * minimumGranularityType.
     */
    fun getThings(): List<DomainThing> = driver.rows("SELECT * FROM Thing") {
        DomainThing(it.getString(0)!!, it.getString(1), it.getString(2), it.getString(3), it.bool(4), it.int(5), minimumGranularityType = it.getString(6))
    }

    fun storeThingTypes(thingTypes: List<DomainThingType>) = database.transaction {
        thingTypes.forEach { driver.exec("INSERT OR REPLACE INTO ThingType VALUES (?, ?)", it.name, it.defaultColor) }
    }

    fun getThingTypes(): List<DomainThingType> = driver.rows("SELECT * FROM ThingType") { DomainThingType(it.getString(0)!!, it.getString(1)!!) }

    fun storeRateGroups(rateGroups: List<DomainRateGroup>) = database.transaction {
        rateGroups.forEach { driver.exec("INSERT OR REPLACE INTO RateGroup VALUES (?, ?, ?, ?)", it.id, it.description, it.fuelTypeId, it.colorCode) }
    }

    fun storeRateIntervalTypes(types: List<DomainRateIntervalType>) = database.transaction {
        types.forEach { driver.exec("INSERT OR REPLACE INTO RateIntervalType VALUES (?, ?, ?, ?)", it.id, it.name, it.rateGroupingId, it.unitCost) }
    }

    /**
     * Usage and its cost containers are cleared together, so no container is left without its row.
     */
    fun clearUsage() = database.transaction {
        driver.exec("DELETE FROM Usage")
        database.costContainerQueries.deleteAll()
    }

    /** Empties all of the above, and the billing cycles and usage targets the screens read (sign-out). */
    fun clearAll() = database.transaction {
        // Runs inside the same transaction as the other deletes, so a failure leaves every table
        // as it was.
        clearUsage()
        listOf("Thing", "ThingType", "RateGroup", "RateIntervalType", "BillingCycle", "UsageTarget").forEach { driver.exec("DELETE FROM $it") }
    }

    /**
     * SELECT EXISTS always returns exactly one row holding 0 or 1, so first() has a row to take.
     * For example, no matching usage gives false.
     */
    private fun exists(sql: String, vararg args: Any?): Boolean = driver.rows("SELECT EXISTS ($sql)", *args) { it.bool(0) }.first()

    private fun SqlCursor.toDomainUsage(): DomainUsage {
        // A forecast is built only when its total unit (column 10) is non-null; its cost in column
        // 9 can still be null.
        val forecastTotalUnit = getDouble(10)
        return DomainUsage(
            thing = DomainThing(getString(0)!!, getString(1), getString(2), getString(3), bool(4), int(5), minimumGranularityType = getString(11)),
            startTime = getString(6)!!,
            totalUnit = getDouble(7),
            cost = getDouble(8),
            forecast = forecastTotalUnit?.let { DomainUsage.Forecast(getDouble(9), it) }
        )
    }
}
