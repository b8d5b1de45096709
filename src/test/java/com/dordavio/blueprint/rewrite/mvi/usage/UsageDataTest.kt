/*
 * Checks the usage data layer end to end against a local ApiServer loaded from api-data.json: what
 * a launch fill stores, that logout empties every table, how hourly, weekly, monthly and
 * billing-cycle totals relate to daily ones, and how minutes, targets, negative values and token
 * refresh are handled. Each test instance starts its own server when it is built, signs in before
 * the test and closes the server after it. Usage is fetched through getUsageUseCase with a request
 * built by request(), and results are keyed by thing uuid so that assertions can look things up by
 * string. Repositories and use cases come from Koin at the moment they are used.
 */
package com.dordavio.blueprint.rewrite.mvi.usage

import com.dordavio.blueprint.signInApp
import apiserver.ApiServer
import com.dordavio.blueprint.Database
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.data.db.rows
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.GetUsageTargetFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.UpdateBudgetUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getMinuteUsageForThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping
import com.dordavio.blueprint.util.SettingsHelper
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UsageDataTest {
    /**
     * JUnit builds a new instance per test, so every test gets a freshly started server, which
     * stop() closes.
     */
    private val server = ApiServer(File("stubs/apiserver/api-data.json")).start()
    /**
     * This is a getter, so each access asks Koin again rather than holding the instance resolved
     * when the class was built.
     */
    private val repository get() = get(UsageRepository::class.java)
    private val elec = "5c1e0f2a-elec"

    @Before
    fun pointAppAtServer() {
        server.signInApp()
    }

    @After
    fun stop() = server.close()

    /**
     * BrainStemUsageRequest takes the end date before the start date, so the arguments are
     * reordered here; the ids come from the running server.
     */
    private fun request(interval: Interval, start: String, end: String) =
        BrainStemUsageRequest(server.customerId, server.siteId, end, interval, defaultMeterGrouping(), 5, start, includeCalculated = true)

    /**
     * Blocks until the use case emits, then rekeys the map from things to their uuid; getValue on
     * a missing uuid throws, which fails the test.
     */
    private fun usage(interval: Interval, start: String, end: String): Map<String, List<DomainUsage>> =
        getUsageUseCase(repository, request(interval, start, end)).blockingGet().mapKeys { it.key.uuid }

    @Test
    fun launchFillStoresCustomerDataAndTargets() {
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        val fill = get(FillUsageDataUtil::class.java)
        // The fill returns the targets it stored, and two are expected from the server data.
        assertEquals(2, fill.fillUsageTarget().blockingGet().size)

        // The hub's category has no filter, so it is not stored.
        assertEquals(setOf(elec, "5c1e0f2a-gas", "5c1e0f2a-ac"), repository.getThings().blockingGet().map { it.uuid }.toSet())
        assertEquals(3, repository.getThingTypes().blockingGet().size)
        assertEquals(24, get(GetBillingCyclesFromLocalDbUseCase::class.java).create().toDataSingle().blockingGet().size)
        // The delta is zero, so the target stored for alias 1 must be exactly 120.0.
        assertEquals(120.0, get(GetUsageTargetFromLocalDbUseCase::class.java).execute(1).toDataSingle().blockingGet().targetValue, 0.0)
        assertFalse(fill.hasAnyNegativeData().blockingGet())
    }

    @Test
    fun logoutEmptiesTheLocalData() {
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        get(FillUsageDataUtil::class.java).fillUsageTarget().blockingGet()
        // Fetching a month is what puts rows in Usage and CostContainer, so every listed table is
        // non-empty before logout.
        usage(IntervalConstants.month, "2025-09-01T00:00:00", "2025-09-30T23:59:59")
        val tables = listOf("Usage", "CostContainer", "Thing", "ThingType", "RateGroup", "RateIntervalType", "BillingCycle", "UsageTarget")
        // COUNT(*) yields exactly one row, hence single(); the counts are kept per table so that a
        // failure shows which table it was.
        fun rows() = tables.associateWith { table -> get(Database::class.java).driver.rows("SELECT COUNT(*) FROM $table") { it.getLong(0)!! }.single() }
        // The map's text is the failure message, so it names any table still at zero.
        assertTrue(rows().toString(), rows().values.all { it > 0 })

        SettingsHelper.logout(AppState.context).toBlocking().single()
        // Every table, including the usage rows fetched above, must be back to zero after logout.
        assertEquals(tables.associateWith { 0L }, rows())
    }

    @Test
    fun usageOfEachPeriodIsTheSumOfItsDaysAndIsKept() {
        // Daily values start on 1 August so that the billing cycle starting 9 August below is
        // covered too.
        val days = usage(IntervalConstants.day, "2025-08-01T00:00:00", "2025-09-30T23:59:59").getValue(elec)
        // This compares ISO strings, not dates. For start "2025-09-01" and end "2025-09-01T23",
        // "2025-09-01T00:00:00" is inside because the shorter prefix sorts first.
        // "2025-09-02T00:00:00" is outside because it sorts after the end.
        fun daysBetween(start: String, end: String) = days.filter { it.startTime >= start && it.startTime <= end }.sumOf { it.totalUnit!! }
        val hours = usage(IntervalConstants.interval, "2025-09-01T00:00:00", "2025-09-01T23:59:59").getValue(elec)
        // There is one value per hour of 1 September, and together they add up to that day's daily
        // value.
        assertEquals(24, hours.size)
        assertEquals(daysBetween("2025-09-01", "2025-09-01T23"), hours.sumOf { it.totalUnit!! }, 1e-9)

        // A week, month or billing-cycle request returns a single value per thing, and it must
        // equal the sum of the days it spans.
        val week = usage(IntervalConstants.week, "2025-09-01T00:00:00", "2025-09-07T23:59:59").getValue(elec).single()
        assertEquals(daysBetween("2025-09-01", "2025-09-07T23"), week.totalUnit!!, 1e-9)
        val month = usage(IntervalConstants.month, "2025-09-01T00:00:00", "2025-09-30T23:59:59").getValue(elec).single()
        assertEquals(daysBetween("2025-09-01", "2025-09-30T23"), month.totalUnit!!, 1e-9)
        // The month's cost is also the sum of its cost containers' costs.
        assertEquals(month.cost!!, month.costContainers.sumOf { it.cost!! }, 1e-9)
        val bill = usage(IntervalConstants.bill, "2025-08-09T00:00:00", "2025-09-08T23:59:59").getValue(elec).single()
        assertEquals(daysBetween("2025-08-09", "2025-09-08T23"), bill.totalUnit!!, 1e-9)

        // With the server gone, the stored month is read back, cost containers included.
        server.close()
        // The value read back must equal the one fetched while the server was up, so nothing in it
        // is lost by storing.
        assertEquals(month, usage(IntervalConstants.month, "2025-09-01T00:00:00", "2025-09-30T23:59:59").getValue(elec).single())
    }

    @Test
    fun minutesOfAPastDayEndingWithoutATotalAreNotStored() {
        // There are two minutes, and the last has a null total, so the day ends without a total.
        val minutes = JSONArray().put(JSONObject().put("thing", JSONObject().put("uuid", elec)).put("usages", JSONArray()
            .put(JSONObject().put("startTime", "2025-09-01T00:00:00").put("totalUnit", 0.5))
            .put(JSONObject().put("startTime", "2025-09-01T00:01:00").put("totalUnit", JSONObject.NULL))))
        // Port 0 picks any free port. A response length of 0 sends the body without a fixed
        // length, and every path under /usage gets the same two minutes.
        val minuteServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/usage") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(minutes.toString().toByteArray()) } }
            start()
        }
        // Points the API client at this server, so the minute request is answered with the two
        // minutes above.
        PowerCore.apiClient().hostName = "http://127.0.0.1:${minuteServer.address.port}"
        val day = request(IntervalConstants.minute, "2025-09-01T00:00:00", "2025-09-01T23:59:59")
        // Both minutes reach the caller, yet the database read after the server stops finds none.
        assertEquals(2, getMinuteUsageForThing(repository, day, elec).blockingGet().size)
        minuteServer.stop(0)
        assertEquals(emptyList<DomainUsage>(), repository.getUsageFromDb(day, elec).blockingGet())
    }

    @Test
    fun updatedTargetIsStoredAndOnTheServer() {
        // Only the alias 2 target is changed: it is marked set and given 75.0.
        val target = get(FillUsageDataUtil::class.java).fillUsageTarget().blockingGet().first { it.energyAliasId == 2 }
        get(UpdateBudgetUseCase::class.java).execute(target.copy(isSet = true, targetValue = 75.0)).toDataSingle().blockingGet()

        // The value is read back from the network, so it must have reached the server; the set
        // flag is checked in the local store.
        val onServer = get(UsageTargetRepository::class.java).getBudgetFromNetwork().toDataSingle().blockingGet().first { it.energyAliasId == 2 }
        assertEquals(75.0, onServer.targetValue, 0.0)
        assertTrue(get(GetUsageTargetFromLocalDbUseCase::class.java).execute(2).toDataSingle().blockingGet().isSet)
    }

    @Test
    fun negativeFlagNeedsNegativeDaysAndMonths() {
        val thing = DomainThing(elec, null, null, "wholeHomeMeter", true, 1)
        fun store(granularity: GranularityTypeConstants) =
            repository.storeUsage(mapOf(thing to listOf(DomainUsage(thing = thing, startTime = "2025-09-01T00:00:00", totalUnit = -2.0))), granularity)
        val fill = get(FillUsageDataUtil::class.java)
        // A negative day alone leaves the flag false; it turns true once a negative month is
        // stored as well.
        store(GranularityTypeConstants.DAY)
        assertFalse(fill.hasAnyNegativeData().blockingGet())
        store(GranularityTypeConstants.MONTH)
        assertTrue(fill.hasAnyNegativeData().blockingGet())
        // The month's earliest record time is the start of the only month stored.
        assertEquals("2025-09-01T00:00:00".toDateTime(), repository.getEarliestUsageRecordTimes().blockingGet()[IntervalConstants.month])
    }

    @Test
    fun staleTokenIsRefreshedOnceAndABadRefreshFails() {
        val client = PowerCore.apiClient()
        // commit() writes synchronously, so the stale token is in place before the next call.
        AppState.context.getSharedPreferences("api_client", 0).edit().putString("auth_token", "stale").commit()
        // The call succeeds even though the stored token is stale, and the client ends up holding
        // a different token, so the token was refreshed.
        assertTrue(repository.retrieveThingTypes().blockingGet() is Outcome.Success)
        assertNotEquals("stale", client.authToken)
        // A server error with a body (no weather query) is tried once more with a new token.
        val weather = Request.Builder().url("${server.url}/customers/${server.customerId}/sites/${server.siteId}/weather").build()
        get(OkHttpClient::class.java).newCall(weather).execute().use { assertEquals(500, it.code()) }

        AppState.context.getSharedPreferences("api_client", 0).edit()
            .putString("auth_token", "stale").putString("refresh_token", "revoked").commit()
        // With the refresh token also rejected, the call yields Outcome.Fail instead of throwing.
        assertTrue(repository.retrieveThingTypes().blockingGet() is Outcome.Fail)
    }
}
