/*
 * Defines the usage database for SQLDelight: the schema that creates its tables, and the
 * CostContainer queries run on one shared SqlDriver. Database(driver) builds a DatabaseImpl whose
 * queries object uses that same driver. Each write notifies the listener lists of the live select
 * queries, so a Query observed elsewhere re-runs after every insert or delete. Only CostContainer
 * has queries here; the other tables are only created.
 */
package com.dordavio.blueprint

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/** A row of the CostContainer table, columns in table order. */
data class CostContainer(
    val timestamp: String,
    val totalUnit: Double?,
    val cost: Double?,
    val intervalTypeId: Int?,
    val rateGroupingId: Int?,
    val granularity: String?,
    val thingUuid: String?
)

/** The usage database: the CostContainer queries on a driver, and the schema of every table. */
interface Database : Transacter {
    /**
     * Shares the driver given to Database(driver), so its statements run in the same connection as
     * transactions opened on the database.
     */
    val costContainerQueries: CostContainerQueries
    val driver: SqlDriver

    companion object {
        val Schema: SqlDriver.Schema = DatabaseImpl.Schema

        /**
         * Lets callers write Database(driver), though the implementation class is private.
         */
        operator fun invoke(driver: SqlDriver): Database = DatabaseImpl(driver)
    }
}

private class DatabaseImpl(override val driver: SqlDriver) : TransacterImpl(driver), Database {
    override val costContainerQueries: CostContainerQueries = CostContainerQueriesImpl(driver)

    object Schema : SqlDriver.Schema {
        // Version 1 of the schema; a driver creates every table through create when it opens an
        // empty database.
        override val version: Int = 1

        // Statements pass null as their identifier, so the driver does not cache them; they run
        // once per new database.
        override fun create(driver: SqlDriver) {
            // ON CONFLICT REPLACE makes an insert with the same five key values replace the old
            // row. SQLite counts NULLs as distinct, so a row with any null key column never
            // replaces another.
            driver.execute(null, """
                |CREATE TABLE CostContainer (
                |  timestamp TEXT NOT NULL, totalUnit REAL, cost REAL, intervalTypeId INTEGER,
                |  rateGroupingId INTEGER, granularity TEXT, thingUuid TEXT,
                |  UNIQUE (timestamp, granularity, thingUuid, rateGroupingId, intervalTypeId) ON CONFLICT REPLACE
                |)""".trimMargin(), 0)
            // A usage row is unique per thing, granularity and start time.
            driver.execute(null, """
                |CREATE TABLE Usage (
                |  thingUuid TEXT NOT NULL, thingName TEXT, thingType TEXT, thingCategory TEXT,
                |  isPrimaryMeter INTEGER NOT NULL, fuelTypeId INTEGER, granularity TEXT NOT NULL,
                |  startTime TEXT NOT NULL, totalUnit REAL, cost REAL, forecastCost REAL, forecastTotalUnit REAL,
                |  minimumGranularityType TEXT,
                |  PRIMARY KEY (thingUuid, granularity, startTime)
                |)""".trimMargin(), 0)
            driver.execute(null, """
                |CREATE TABLE Thing (
                |  uuid TEXT NOT NULL PRIMARY KEY, name TEXT, type TEXT, category TEXT,
                |  isPrimaryMeter INTEGER NOT NULL, fuelTypeId INTEGER, minimumGranularityType TEXT
                |)""".trimMargin(), 0)
            driver.execute(null, "CREATE TABLE ThingType (name TEXT NOT NULL PRIMARY KEY, defaultColor TEXT NOT NULL)", 0)
            driver.execute(null, "CREATE TABLE RateGroup (id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, fuelTypeId INTEGER NOT NULL, colorCode TEXT)", 0)
            driver.execute(null, """
                |CREATE TABLE RateIntervalType (
                |  id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, rateGroupingId INTEGER NOT NULL, price REAL NOT NULL
                |)""".trimMargin(), 0)
            driver.execute(null, "CREATE TABLE BillingCycle (cycleStart TEXT NOT NULL PRIMARY KEY, cycleEnd TEXT NOT NULL)", 0)
            driver.execute(null, """
                |CREATE TABLE UsageTarget (
                |  energyAliasId INTEGER NOT NULL PRIMARY KEY, customerId INTEGER NOT NULL, siteId INTEGER NOT NULL,
                |  isSet INTEGER NOT NULL, version INTEGER NOT NULL, lastChanged TEXT NOT NULL, changedBy INTEGER NOT NULL,
                |  targetValue REAL NOT NULL, schemeAliasId INTEGER NOT NULL, multiplier REAL NOT NULL
                |)""".trimMargin(), 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}

private class CostContainerQueriesImpl(private val driver: SqlDriver) : TransacterImpl(driver), CostContainerQueries {
    /**
     * Each list holds the live Query objects of one select, which add themselves when observed.
     * The copy-on-write list lets a query leave while a notification runs over the list.
     */
    val hasAnyCostContainer: MutableList<Query<*>> = copyOnWriteList()
    val costContainersBetween: MutableList<Query<*>> = copyOnWriteList()

    override fun insert(costContainer: CostContainer) {
        // Identifier 1 is this statement's cache key in the driver, and each statement here has
        // its own number, 1 to 4. VALUES names no columns, so the bind order must follow the
        // table's column order.
        driver.execute(1, "INSERT INTO CostContainer VALUES (?, ?, ?, ?, ?, ?, ?)", 7) {
            bindString(1, costContainer.timestamp)
            bindDouble(2, costContainer.totalUnit)
            bindDouble(3, costContainer.cost)
            // A null Int stays null through toLong and is stored as NULL.
            bindLong(4, costContainer.intervalTypeId?.toLong())
            bindLong(5, costContainer.rateGroupingId?.toLong())
            bindString(6, costContainer.granularity)
            bindString(7, costContainer.thingUuid)
        }
        // Both selects read this table, so both are told to re-run.
        notifyQueries(1) { hasAnyCostContainer + costContainersBetween }
    }

    override fun hasAnyCostContainer(): Query<Boolean> =
        Query(2, hasAnyCostContainer, driver, "CostContainer.sq", "hasAnyCostContainer",
            "SELECT EXISTS (SELECT 1 FROM CostContainer)") { cursor -> cursor.getLong(0)!! == 1L }

    override fun deleteAll() {
        driver.execute(3, "DELETE FROM CostContainer", 0)
        // Clearing the table also re-runs both selects, so hasAnyCostContainer observers see
        // false.
        notifyQueries(3) { hasAnyCostContainer + costContainersBetween }
    }

    override fun costContainersBetween(granularity: String, timestamp: String, timestamp_: String): Query<CostContainer> =
        costContainersBetween(granularity, timestamp, timestamp_, ::CostContainer)

    /**
     * Reads columns by index, as SELECT * returns them in table order: timestamp is 0, and
     * thingUuid is 6. Reordering the table's columns would shift every index.
     */
    override fun <T : Any> costContainersBetween(
        granularity: String,
        timestamp: String,
        timestamp_: String,
        mapper: (String, Double?, Double?, Int?, Int?, String?, String?) -> T
    ): Query<T> = CostContainersBetweenQuery(granularity, timestamp, timestamp_) { cursor ->
        mapper(cursor.getString(0)!!, cursor.getDouble(1), cursor.getDouble(2), cursor.getLong(3)?.toInt(),
            cursor.getLong(4)?.toInt(), cursor.getString(5), cursor.getString(6))
    }

    /**
     * Binds its parameters on every execute, so a re-run after a notify reads the current rows
     * within the same bounds.
     */
    private inner class CostContainersBetweenQuery<out T : Any>(
        val granularity: String,
        val timestamp: String,
        val timestamp_: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(costContainersBetween, mapper) {
        override fun execute(): SqlCursor =
            driver.executeQuery(4, "SELECT * FROM CostContainer WHERE granularity = ? AND timestamp BETWEEN ? AND ?", 3) {
                bindString(1, granularity)
                bindString(2, timestamp)
                bindString(3, timestamp_)
            }
    }
}
