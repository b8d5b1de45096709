/*
 * Drives the real HomeActivity under Robolectric against a local ApiServer and checks what the
 * usage screen shows. That covers period labels, navigation by day, week, month and billing cycle,
 * the dial over the day's minutes, filters, weather, the bottom sheet, the real-time chart and the
 * first-start tool tip. home() signs in, fills customer, target and usage data, starts the
 * activity and waits for the first screen; only after that do f and screen hold values. Every
 * state check goes through withState on the fragment's view model, and act() waits until the
 * breakdown has caught up with the period the view model holds.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.waitFor
import com.dordavio.blueprint.idle
import com.dordavio.blueprint.signInApp
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.HomeActivity
import com.dordavio.blueprint.R
import com.dordavio.blueprint.domain.customer.Site
import com.dordavio.blueprint.rewrite.core.RxBus
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.budget.ui.SetUsageTargetActivity
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.HeartBeatEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.util.ToolTip
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.usage.domain.Source
import com.dordavio.blueprint.rewrite.widgets.BarChart
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsageScreenTest {
    private val server = ApiServer(File("stubs/apiserver/api-data.json")).start()
    private lateinit var f: UsageFragment
    private lateinit var screen: ActivityController<HomeActivity>

    /** The screen closes before its server, so none of its work goes on into the next test. */
    @After
    fun stop() {
        // A test that fails before home() leaves screen unset.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        // Lets work posted during teardown run while the server can still answer.
        idle()
        server.close()
        // One test fixes the clock at 07:30, so the real clock is restored here.
        DateTimeUtils.setCurrentMillisSystem()
    }

    /** Signed in with the stand-in's data filled, home shows the electricity usage screen. */
    private fun home() {
        server.signInApp()
        DordavioApp.site = Site()
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        get(FillUsageDataUtil::class.java).fillUsageTarget().blockingGet()
        get(FillUsageDataUtil::class.java).fill().blockingGet()
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Home is expected to hold exactly this one fragment.
        f = screen.get().supportFragmentManager.fragments.single() as UsageFragment
        // The screen loads asynchronously, and later steps need its first result.
        waitFor { state().usageScreen.complete }
    }

    /**
     * Returns the whole state as it is now; each call takes a new snapshot.
     */
    private fun state() = withState(f.brainStemUsageViewModel) { it }

    private fun period() = state().currentRequests()!!.periodRequest

    private fun <T : View> view(id: Int): T = f.view!!.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** Taps [id] and waits until the screen shows the usage of the new period. */
    private fun tap(id: Int) = act { view<View>(id).performClick() }

    private fun act(action: () -> Unit) {
        action()
        // The pause lets the action's new request begin, so the wait below does not pass on the
        // screen left from the previous period.
        Thread.sleep(100)
        // The wait ends only once the breakdown starts where the view model's period starts, that
        // is, once the new period's usage has arrived.
        waitFor { state().usageScreen.complete && state().usageScreen()!!.breakdownData.values.first().startTime == period().startDate }
        // Runs whatever is posted to the main looper before the test reads views.
        idle()
    }

    @Test
    fun tabsPeriodsBarsAndCost() {
        home()
        val today = DateTime.now().withTimeAtStartOfDay()
        assertEquals(today.toString("EEEE, MMM d"), text(R.id.textPeriod))
        // Today is the newest period, so forward is disabled.
        assertFalse(view<View>(R.id.iconForward).isEnabled)
        tap(R.id.iconBack)
        assertEquals(today.minusDays(1).toString("EEEE, MMM d"), text(R.id.textPeriod))
        tap(R.id.iconForward)
        assertEquals(today.toString("yyyy-MM-dd'T'HH:mm:ss"), period().startDate)

        // On the day chart, bar index 2 is five days before today.
        act { view<BarChart>(R.id.barChart).onBarIndexListener.onIndexDrag(2) }
        assertEquals(today.minusDays(5).toString("yyyy-MM-dd'T'HH:mm:ss"), period().startDate)

        tap(R.id.tabWeek)
        assertEquals(IntervalConstants.week, period().interval)
        tap(R.id.tabMonth)
        assertEquals(today.toString("MMMM yyyy"), text(R.id.textPeriod))
        // Months lay the dial out above the screen, days back on it.
        assertTrue(f.dial.bottom <= 0)
        tap(R.id.tabBill)
        val cycles = state().billingCyclePeriods()!!
        // The bill tab opens on the last cycle, forward stays there, and back goes to the cycle
        // before it.
        assertEquals(cycles.last().start, period().startDate)
        tap(R.id.iconForward)
        assertEquals(cycles.last().start, period().startDate)
        tap(R.id.iconBack)
        assertEquals(cycles[cycles.size - 2].start, period().startDate)
        tap(R.id.tabDay)
        assertTrue(f.dial.bottom > 0)

        // The first switch to cost explains it once.
        view<View>(R.id.unitToggle).performClick()
        // Both the state and the dial have to show cost before the dialog is read.
        waitFor { state().showCost() == true && f.dial.showCost }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.textShowCostDescription).text.contains("kWh"))
    }

    @Test
    fun todaysDialAt0730CarriesEachPassedHourAtItsMinutes() {
        // With the clock fixed at 07:30 today, seven whole hours, 00:00 to 06:59, have passed.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(7, 30, 0, 0).millis)
        home()
        waitFor { state().minuteSummationData.complete && f.dial.totalUsage > 0 }
        val wholeHome = state().usageScreen()!!.things.wholeHome
        // Reads the whole home's hourly values and scales them by 1000 to match the dial's minute
        // values.
        val hours = get(UsageRepository::class.java).getUsageFromDb(period().copy(interval = IntervalConstants.interval), wholeHome.uuid)
            .blockingGet().map { it.totalUnit!! * 1000 }
        assertEquals(7, hours.size)
        // Each passed hour's minutes carry its reading, the minutes from 07:00 on none.
        val minutes = hours.flatMap { hour -> List(60) { hour } } + List(17 * 60) { 0.0 }
        assertEquals(minutes, state().minuteSummationData()!!.dialData.map { it.totalUnit })
        assertEquals(minutes, f.realTimeChart.wholeHomeFullData.map { it.value })
        // The dial's total is the hours' sum, back in the stored unit.
        assertEquals(hours.sum() / 1000, f.dial.totalUsage, 1e-9)
    }

    @Test
    fun backAtTheFirstBillingCycleKeepsItAndSaysLastYearHasNoData() {
        home()
        tap(R.id.tabBill)
        val cycles = state().billingCyclePeriods()!!
        // This is one tap more than needed to reach the first cycle, so the last tap checks that
        // back stays put.
        repeat(cycles.size) { tap(R.id.iconBack) }
        assertEquals(cycles.first().start, period().startDate)
        // The year named is the one before the first cycle's start year, read from its first four
        // characters.
        assertEquals("You have no data for " + cycles.first().start.take(4).toInt().minus(1), text(R.id.textComparisonSummary))
        tap(R.id.tabDay)
        // Switching tabs still works after reaching the first cycle.
        assertEquals(IntervalConstants.day, period().interval)
    }

    @Test
    fun dialFiltersWeatherSheetAndUpsell() {
        home()
        f.periodController.findViewById<View>(R.id.iconWeather).performClick()
        waitFor { state().showWeather()!! && f.dial.showWeather }

        f.periodController.findViewById<View>(R.id.iconFilter).performClick()
        waitFor { state().enableFilters()!!.first }
        // The only filterable thing in the data.
        val ac = state().usageScreen()!!.things.allThings.single()
        f.onFilterSelected(ac)
        waitFor { state().activeFilter() == ac }
        // Passing null clears the filter.
        f.onFilterSelected(null)
        waitFor { state().activeFilter() == null }

        f.centerDialClicked()
        waitFor { f.realTimeChart.visibility == View.VISIBLE }
        f.iconCloseRTG.performClick()
        waitFor { f.realTimeChart.visibility == View.GONE }

        // A heartbeat published on RxBus reaches the dial's real-time reading.
        val heartBeat = Usage(0, 1500.0, ReportType.BY_MINUTE, "eb", DeviceType.ALL_USAGE, Source.MQTT, 88, null)
        RxBus.publish(HeartBeatEvent(heartBeat))
        waitFor { f.dial.realTimeReading == 1500.0 }

        f.periodController.performClick()
        idle()
        // Tapping the period controller half-expands the bottom sheet.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, f.bottomSheetBehavior.state)

        f.onBudgetClicked()
        val next = shadowOf(f.activity).nextStartedActivity
        assertEquals(SetUsageTargetActivity::class.java.name, next.component!!.className)
        f.onUpgradeClick(2)
        // The started activity is checked by its short class name only.
        assertEquals("AssetRequestActivity", shadowOf(f.activity).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun dialToolTipFollowsTheWelcomeDialogOnFirstStart() {
        home()
        // The welcome dialog shows on first start, and its call to action leads on to the dial
        // tool tip.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textCTA).performClick()
        idle()
        assertTrue(f.toolTipBalloon.isShowing)
        assertEquals(ToolTip.TOOL_TIP_DIAL.message, f.toolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip).text.toString())
        // The tool tip's shown flag is saved under "tool_tip_dial_shown".
        assertTrue(DordavioApp.nonVolatileSharedPref.getToolTipShown(f.requireContext(), "tool_tip_dial_shown"))
    }
}
