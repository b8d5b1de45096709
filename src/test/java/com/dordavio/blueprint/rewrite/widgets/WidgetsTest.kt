/*
 * Exercises the app's custom chart, dial and gauge views under Robolectric by measuring, laying
 * out and drawing them into bitmaps. The tests then send synthetic touches or read back what was
 * drawn. The drawAt and touch helpers stand in for a real layout pass and a finger, Recorder
 * replaces a Canvas to capture texts, round rects and lines, and Events turns dial and graph
 * callbacks into a list of names. Several tests set AppState.serviceNetwork before drawing or
 * formatting costs. Tests that change Joda's clock or the default locale restore them in finally
 * blocks, so later tests see the system values.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.dordavio.blueprint.R
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.ServiceNetwork
import com.dordavio.blueprint.extensions.angleForProgress
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.widgets.upsell.OnUpSellClickListener
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.UIYearOverYearComparison
import com.dordavio.blueprint.rewrite.widgets.upsell.UpSellCompoundView
import java.time.Duration
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Exact measure specs fix the view's size before layout. The draw then runs the view's drawing
     * code in full against a throwaway bitmap.
     */
    private fun View.drawAt(w: Int, h: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
        draw(Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Sends one single-pointer event at (x, y) with both down time and event time set to now;
     * unlike send, it does not recycle the event.
     */
    private fun View.touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Keeps what a view draws: each text with its x, each round rect, each line. */
    private class Recorder : Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)) {
        /**
         * Holds each text with its x position only; y and paint are dropped.
         */
        val texts = mutableListOf<Pair<String, Float>>()
        val roundRects = mutableListOf<RectF>()
        val lines = mutableListOf<Float>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text to x }
        /**
         * Copies the rect, so later changes the view makes to the same object cannot alter what
         * was recorded.
         */
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { roundRects += RectF(rect) }
        override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) { roundRects += RectF(l, t, r, b) }
        /**
         * Four coordinates per line, flattened into one list.
         */
        override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) { lines += listOf(x0, y0, x1, y1) }
    }

    /**
     * Dispatches the event, recycles it and returns whether the view consumed it.
     */
    private fun MotionEvent.send(view: View) = view.dispatchTouchEvent(this).also { recycle() }

    /**
     * Only the callbacks the tests check record a name; scope, day and pan-index changes are
     * ignored.
     */
    private class Events : OnFocalIndexChangeListener {
        val seen = mutableListOf<String>()
        override fun onFocalIndexChanged(index: Int) { seen += "focal" }
        override fun centerDialClicked() { seen += "centre" }
        override fun onPanStart() { seen += "pan" }
        override fun panToMinuteOfDay() { seen += "now" }
        override fun onScopeChange(degrees: Float) {}
        override fun onPreviousDayClicked() {}
        override fun onNextDayClicked() {}
        override fun onPanIndexChanged(index: Int) {}
    }

    @Test
    fun dialDrawsADayAndReportsCentreAndRingTouches() {
        val day = DateTime.now().minusDays(1).withTimeAtStartOfDay()
        // Gives 24 hourly usages rising by 100 kWh per hour.
        val usages = (0 until 24).map {
            DomainUsage(thing = DomainThing(), startTime = day.plusHours(it).toUsageDateFormat(), totalUnit = it * 100.0)
        }
        val events = Events()
        val dial = DialView(context).apply {
            onFocalIndexChangeListener = events
            dialState = DialState.DIAL_STATE_CONNECTED
            setBrainStemData(usages.toMutableList(), false, emptyList())
        }
        dial.drawAt(600, 600)
        assertEquals(false, dial.isDataEmpty())
        // A tap (down then up) at the centre of the 600 by 600 dial should report
        // centerDialClicked. A press at x 590, near the right edge, should start a pan.
        dial.touch(MotionEvent.ACTION_DOWN, 300f, 300f)
        dial.touch(MotionEvent.ACTION_UP, 300f, 300f)
        dial.touch(MotionEvent.ACTION_DOWN, 590f, 300f)
        // focal and now may also fire while the dial is set up or touched, so they are filtered
        // out and only the order of centre and pan is checked.
        assertEquals(listOf("centre", "pan"), events.seen.filter { it != "focal" && it != "now" })
    }

    @Test
    fun barChartLaysOutBarsByScaleAndReportsTheTouchedBar() {
        // Scales of 0.25, 1.0 and 0.5 should order the bars by height as middle, last, first; each
        // value is 40 times its scale.
        val bars = listOf(0.25, 1.0, 0.5).mapIndexed { i, scale ->
            BarStack(Bar(scale, scale * 40, null, RectF(), "day $i", "$i"), emptyList())
        }
        val touched = mutableListOf<Int>()
        val chart = BarChart(context).apply {
            // doOnIndexDrag collects every index the chart reports.
            onBarIndexListener = BarChart.SimpleOnBarIndexListener(doOnIndexDrag = { touched += it })
            setBarChartData(bars, UsageTarget.stub(isSet = false), BarChart.PeriodSelection.DAY_OVER_DAY, false)
        }
        chart.drawAt(600, 400)
        // The RectF in each Bar starts empty and is filled in by the chart, so it is read only
        // after drawAt.
        val rects = bars.map { it.totalBar.barRectF }
        assertEquals(true, rects[1].height() > rects[2].height() && rects[2].height() > rects[0].height())
        // Pressing the centre of the third bar must report index 2 alone.
        chart.touch(MotionEvent.ACTION_DOWN, rects[2].centerX(), rects[2].centerY())
        assertEquals(listOf(2), touched)
    }

    @Test
    fun barChartPaintsEachFilterBarOnceAndLabelsItsCostAxisInCost() {
        AppState.serviceNetwork = ServiceNetwork(5, 0.2, null)
        // A bar's scale is its kWh over 40, and its third value is a quarter of its kWh. The 40
        // kWh and 20 kWh full bars therefore carry 10 and 5, matching the $10 and $5 labels
        // checked below.
        fun stacks(vararg kWh: Double) = kWh.mapIndexed { i, v -> BarStack(Bar(v / 40, v, v / 4, RectF(), "day $i", "$i"), emptyList()) }
        val filtered = stacks(5.0, 20.0, 10.0)
        val chart = BarChart(context).apply {
            touEnabled = false
            setBarChartData(stacks(10.0, 40.0, 20.0), UsageTarget.stub(isSet = false), BarChart.PeriodSelection.DAY_OVER_DAY, true)
            // The full bars are 10, 40 and 20 kWh, and showDissag overlays filter bars at half of
            // each.
            showDissag(filtered, 0 to 0)
        }
        chart.drawAt(600, 400)
        val canvas = Recorder()
        // A second draw into a Recorder captures the calls of exactly one pass.
        chart.draw(canvas)
        // Each filter bar's rect must be painted exactly once in that pass.
        assertEquals(listOf(1, 1, 1), filtered.map { bar -> canvas.roundRects.count { it == bar.totalBar.barRectF } })
        assertEquals(true, canvas.texts.map { it.first }.containsAll(listOf("$10", "$5")))
        // BarChartCompoundView is constructed under an English default locale, and the previous
        // locale is restored even if construction throws.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.ENGLISH)
        try {
            BarChartCompoundView(context)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun yearOverYearSlidesTheEstimateFlagByItsBarAndComparesOnlyWithUsageLastYear() {
        AppState.serviceNetwork = ServiceNetwork(5, 0.2, null)
        fun usage(month: DateTime, kWh: Double) = DomainUsage(thing = DomainThing(), startTime = month.toUsageDateFormat(), totalUnit = kWh)
        // Fixing Joda's clock puts now ten days into the month, and the estimate below depends on
        // that.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 6, 11, 0, 0).millis)
        try {
            val june = DateTime(2024, 6, 1, 0, 0)
            // 100 kWh in the first 10 days of June gives an estimate of 300 kWh for the month.
            fun card(lastYear: Double, cost: Boolean) = ComparisonBarView(context).apply {
                drawAt(600, 400)
                setData(UIYearOverYearComparison(usage(june, 100.0), usage(june.minusYears(1), lastYear)), cost, FuelType.ELECTRICITY)
            }
            // The three cards have last year at half the estimate, last year equal to it, and half
            // again with cost shown.
            val cards = listOf(card(150.0, false), card(300.0, false), card(150.0, true))
            // Advances the main looper by 200 ms so that work setData posted within that window
            // has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Each card's current-month bar is drawn into a Recorder, and the first text starting
            // with est. is kept together with its x.
            val flags = cards.map { card ->
                Recorder().also { card.findViewById<View>(R.id.comparisonBarCurrentMonth).draw(it) }.texts.first { it.first.startsWith("est.") }
            }
            // Text and x stay the same whether last year was 150 or 300 kWh.
            assertEquals(flags[1], flags[0])
            assertEquals("est. $60", flags[2].first)
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
        // This runs on the system clock again, for a month already over. Zero usage last year must
        // leave the trend percentage INVISIBLE, which keeps its space in the layout.
        val past = DateTime(2024, 3, 1, 0, 0)
        val card = ComparisonBarView(context).apply {
            setData(UIYearOverYearComparison(usage(past, 100.0), usage(past.minusYears(1), 0.0)), false, FuelType.ELECTRICITY)
        }
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.textTrendPercentage).visibility)
    }

    @Test
    fun realTimeGraphPansBackWhenDraggedRight() {
        val day = DateTime.now().minusDays(1).withTimeAtStartOfDay()
        val graph = RealTimeGraph(context).apply {
            onFocalIndexChangeListener = Events()
            // 1440 points, one for each minute of yesterday, all at 1.0, with the focal point
            // starting at minute 700.
            wholeHomeFullData = (0 until 1440).mapTo(ArrayList()) { RealTimeDataPoint(1.0, null, day.plusMinutes(it).millis, 0.5f) }
            focalPointIndex = 700
        }
        graph.drawAt(870, 400)
        val t = SystemClock.uptimeMillis()
        // A down followed by five moves, each 10 pixels further right and 16 ms apart, makes a 50
        // pixel drag to the right.
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 302f, 300f, 0).send(graph)
        (1..5).forEach { MotionEvent.obtain(t, t + it * 16L, MotionEvent.ACTION_MOVE, 302f + it * 10f, 300f, 0).send(graph) }
        // Dragging right moves the focal point to an earlier minute.
        assertEquals(true, graph.focalPointIndex < 700)
    }

    @Test
    fun realTimeGraphTakesAFiltersMinutesBeforeTheWholeHomes() {
        // No whole-home data is set; the test passes if drawing with only a one-point secondary
        // filter does not throw.
        val graph = RealTimeGraph(context)
        graph.showSecondaryFilter(listOf(RealTimeDataPoint(1.0, null, DateTime.now().millis, 0.5f)), Color.RED)
        graph.drawAt(870, 400)
    }

    @Test
    fun touBreakdownTakesADayWithoutBarsOrWithoutPeakHours() {
        AppState.serviceNetwork = ServiceNetwork(5, 0.2, null)
        val day = DateTime.now().minusDays(1).withTimeAtStartOfDay()
        val offPeak = (0 until 24).map {
            // 24 bars with rising heights, in tier 1 before noon and tier 2 after, and no third
            // group.
            HourlyAverageBar(it / 10.0, day.plusHours(it).toUsageDateFormat(), it / 23f, RectF(), 0.1, if (it < 12) 1 else 2, 0, 0.1, "tier")
        }
        val view = TouAverageBreakdownCompoundView(context)
        // The same view is fed first an empty day and then the two-tier day, each with no cost
        // containers, and is drawn at 600 by 1200 after each.
        listOf(emptyList(), offPeak).forEach { bars ->
            view.updateData(bars to emptyList())
            shadowOf(Looper.getMainLooper()).idle()
            view.drawAt(600, 1200)
        }
        val canvas = Recorder()
        view.findViewById<View>(R.id.touHourlyBarChart).draw(canvas)
        // Every recorded line coordinate must be a real number, neither NaN nor infinite.
        assertEquals(true, canvas.lines.all { it.isFinite() })
    }

    @Test
    fun gaugeAngleIsLogScaledAndClamped() {
        // Between 50 and 12800 the angle follows log2(value / 50) across log2(256) = 8 steps of a
        // 320 degree sweep. 1600 is 32 times 50, which is five steps, and 5 / 8 × 320 = 200.
        // Values below 50 give 0, values above 12800 give 320, and -1600 gives the same angle as
        // 1600.
        assertEquals(0f, angleForProgress(20.0, 50.0, 12800.0), 0.01f)
        assertEquals(200f, angleForProgress(1600.0, 50.0, 12800.0), 0.01f)
        assertEquals(200f, angleForProgress(-1600.0, 50.0, 12800.0), 0.01f)
        assertEquals(320f, angleForProgress(99999.0, 50.0, 12800.0), 0.01f)
    }

    @Test
    fun usageAndCostFormatting() {
        // A bar with no value reads Pending when it is the last bar and Missing otherwise.
        val missing = Bar(0.0, null, null, RectF(), "", "")
        assertEquals("Pending", missing.formatUsageValue(lastIndex = true))
        assertEquals("Missing", missing.formatUsageValue(lastIndex = false))
        assertEquals("12.5 kWh", missing.copy(value = 12.5).formatUsageValue(lastIndex = false))
        // 1234.6 rounds to 1,235 with a grouping separator, while 0.5 keeps its decimal.
        assertEquals("1,235", 1234.6.formatUsageValue())
        assertEquals("0.5", 0.5.formatUsageValue())
        AppState.serviceNetwork = ServiceNetwork(5, 0.2, null)
        // A null cost with 10.0 formats as $2.00 with cents, while a cost of 12.6 rounds to $13
        // with none.
        assertEquals("$2.00", null.costString(10.0, FuelType.ELECTRICITY, "$"))
        assertEquals("$13", 12.6.costString(0.0, FuelType.ELECTRICITY, "$"))
        assertEquals("50 ¢/hr", 50.0.formatSpendingPerHour())
    }

    @Test
    fun upSellOffersABridgeRequestWithoutSubscriptions() {
        val clicks = mutableListOf<Int>()
        val upSell = UpSellCompoundView(context).apply {
            setOnUpSellClickListener(object : OnUpSellClickListener {
                override fun onUpgradeClick(cta: Int) { clicks += cta }
                override fun onHideUpsSellClick() { clicks += 0 }
            })
        }
        // The click must report CTA_REQUEST alone; the hide callback, which would add 0, must not
        // fire.
        upSell.findViewById<View>(com.dordavio.blueprint.R.id.upgradeClickSpace).performClick()
        assertEquals(listOf(UpSellCompoundView.CTA_REQUEST), clicks)
    }
}
