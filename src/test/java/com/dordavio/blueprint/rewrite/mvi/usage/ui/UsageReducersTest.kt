/*
 * Exercises the usage screen's pure pieces without a server: the reducers that move the period
 * forward and back by month, day and billing cycle, the bar builders toBars and toDissagBars, and
 * the filter reducers. Each reducer maps one UsageScreenState to the next, so tests chain them by
 * feeding one result into the next call. state() builds the state from a period request and a bar
 * graph request, both wrapped in Success. The one test that fixes the Joda clock relies on
 * systemClock() to restore it afterwards.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.ClearFilterSelectedReducer
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.OnFilterSelectedReducer
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.OnFilterTappedReducer
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.OnForwardTappedReducer
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.backwardByDay
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.backwardByMonth
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageReducersTest {
    private val thing = DomainThing("5c1e0f2a-ac", type = "HVAC")

    @After
    fun systemClock() = DateTimeUtils.setCurrentMillisSystem()

    private fun request(interval: Interval, start: String, end: String) =
        BrainStemUsageRequest(4021, 88, end, interval, null, 5, start, includeCalculated = true)

    /**
     * The bar graph request defaults to the period itself; the cycles list is only read by
     * billing-cycle navigation.
     */
    private fun state(period: BrainStemUsageRequest, barGraph: BrainStemUsageRequest = period, cycles: List<BillingCycle> = emptyList()) =
        UsageScreenState(currentRequests = Success(CurrentRequests(period, barGraph)), billingCyclePeriods = Success(cycles))

    /**
     * Returns period start and end, then bar graph start and end, in that order.
     */
    private fun UsageScreenState.dates() = currentRequests()!!.run {
        listOf(periodRequest.startDate, periodRequest.endDate, barGraphRequest.startDate, barGraphRequest.endDate)
    }

    @Test
    fun periodsStepByWholeMonthsAndDaysAcrossMonthAndYearEdges() {
        val december = request(IntervalConstants.month, "2025-12-01T00:00:00", "2025-12-31T23:59:59")
        var month = state(december)
        // Each step feeds the previous state back in. The month's last day is found per month, so
        // February 2026 ends on the 28th and March on the 31st, not on a copied day.
        val ends = (1..3).map { month = OnForwardTappedReducer(month); month.currentRequests()!!.periodRequest.endDate }
        assertEquals(listOf("2026-01-31T23:59:59", "2026-02-28T23:59:59", "2026-03-31T23:59:59"), ends)
        val february = month.currentRequests()!!.periodRequest.backwardByMonth()
        assertEquals("2026-02-01T00:00:00" to "2026-02-28T23:59:59", february.startDate to february.endDate)
        // Stepping back from February lands on 31 January, so the end day grows again.
        assertEquals("2026-01-31T23:59:59", february.backwardByMonth().endDate)
        // Stepping back from 1 January crosses into the previous year.
        val newYearsEve = request(IntervalConstants.day, "2026-01-01T00:00:00", "2026-01-01T23:59:59").backwardByDay()
        assertEquals("2025-12-31T00:00:00" to "2025-12-31T23:59:59", newYearsEve.startDate to newYearsEve.endDate)
    }

    @Test
    fun forwardMovesToTheNextBillingCycleAndStopsAtTheLast() {
        // There are seven cycles, each running from the 9th to the 8th of the next month.
        // cycles[5] is 9 June to 8 July, and cycles[6] is 9 July to 8 August.
        val cycles = (1..7).map { BillingCycle("2026-%02d-09T00:00:00".format(it), "2026-%02d-08T23:59:59".format(it + 1)) }
        val period = request(IntervalConstants.bill, cycles[5].start, cycles[5].end)
        val barGraph = request(IntervalConstants.bill, cycles[0].start, "2026-07-09T23:59:59")
        val next = OnForwardTappedReducer(state(period, barGraph, cycles))
        // The period moves to the last cycle. The bar graph window slides by one cycle, starting
        // at cycles[1] and ending where the new period ends.
        assertEquals(listOf(cycles[6].start, cycles[6].end, cycles[1].start, cycles[6].end), next.dates())
        // Navigated, so a later update keeps this period.
        assertTrue(next.hasNavigated)
        // Going forward from the last cycle leaves all four dates unchanged.
        assertEquals(next.dates(), OnForwardTappedReducer(next).dates())
    }

    @Test
    fun barsScaleByUnitsOrByCost() {
        val day = request(IntervalConstants.day, "2025-01-01T00:00:00", "2025-01-02T23:59:59")
        val usages = listOf(
            DomainUsage(thing = thing, startTime = "2025-01-01T00:00:00", totalUnit = 2.0, cost = 1.0),
            DomainUsage(thing = thing, startTime = "2025-01-02T00:00:00", totalUnit = 1.0, cost = 2.0)
        )
        // By units, the largest total, 2.0, sets the scale, giving 2/2 and 1/2. By cost, the
        // largest cost, 2.0, gives 1/2 and 2/2.
        assertEquals(listOf(1.0, 0.5), usages.toBars(day, 0.0, false).map { it.totalBar.scaleFactor })
        assertEquals(listOf(0.5, 1.0), usages.toBars(day, 0.0, true).map { it.totalBar.scaleFactor })
        // Scaling by cost does not change a bar's value, which stays the unit total.
        assertEquals(listOf(2.0, 1.0), usages.toBars(day, 0.0, true).map { it.totalBar.value })
    }

    @Test
    fun costEstimatesSpreadTheCostOverTheHoursPassedAndScaleABreakdownsBars() {
        // Wednesday 5 November 2025, 06:00: 6 hours of the day, 54 of the week and 102 of the month have passed.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2025, 11, 5, 6, 0).millis)
        // A one-value request whose start and end are the same instant.
        fun estimate(interval: Interval, start: String, cost: Double) =
            listOf(DomainUsage(thing = thing, startTime = start, totalUnit = 1.0, cost = cost)).toBars(request(interval, start, start), 0.0, true).single().totalBar.costEstimate!!
        // Cost so far is spread over the hours passed and stretched over the whole period. 3.0
        // over 6 hours is 0.5 an hour, times 24 gives 12.0. 54.0 over 54 hours, times 168, gives
        // 168.0. 102.0 over 102 hours, times November's 720 hours, gives 720.0.
        assertEquals(12.0, estimate(IntervalConstants.day, "2025-11-05T00:00:00", 3.0), 1e-9)
        assertEquals(168.0, estimate(IntervalConstants.week, "2025-11-03T00:00:00", 54.0), 1e-9)
        assertEquals(720.0, estimate(IntervalConstants.month, "2025-11-01T00:00:00", 102.0), 1e-9)

        // A thing's bars share the whole home's scale, its estimate for today included.
        val day = request(IntervalConstants.day, "2025-11-04T00:00:00", "2025-11-05T23:59:59")
        val wholeHome = listOf(DomainUsage(thing = thing, startTime = "2025-11-05T00:00:00", totalUnit = 1.0, cost = 1.0, forecast = DomainUsage.Forecast(8.0, 4.0)))
        val thingsBars = listOf(DomainUsage(thing = thing, startTime = "2025-11-04T00:00:00", totalUnit = 1.0, cost = 2.0))
        // 0.25 is the thing's cost of 2.0 over a maximum of 8.0 taken from the whole home's today;
        // on its own, the thing's bar would scale to 1.0.
        assertEquals(0.25, thingsBars.toDissagBars(day, 0.0, wholeHome, true).single().totalBar.scaleFactor, 1e-9)
    }

    @Test
    fun filtersOpenWithThePeriodAndAChipIsSelectedAndCleared() {
        val day = state(request(IntervalConstants.day, "2025-01-01T00:00:00", "2025-01-01T23:59:59"))
        // Opening filters records the period's interval, and a second tap closes them.
        val open = OnFilterTappedReducer(day)
        assertEquals(true to IntervalConstants.day, open.enableFilters())
        assertEquals(false, OnFilterTappedReducer(open).enableFilters()!!.first)
        // activeThingDialData is filled in by hand so that clearing can be seen resetting it.
        val selected = OnFilterSelectedReducer(thing)(open).copy(activeThingDialData = Success(emptyList<DomainUsage>() to thing))
        assertEquals(thing, selected.activeFilter())
        // Clearing sets both the filter and its dial data back to Uninitialized.
        val cleared = ClearFilterSelectedReducer(selected)
        assertEquals(Uninitialized, cleared.activeFilter)
        assertEquals(Uninitialized, cleared.activeThingDialData)
    }
}
