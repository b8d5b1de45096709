package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.ServiceNetwork
import com.dordavio.blueprint.extensions.angleForProgress
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.widgets.upsell.OnUpSellClickListener
import com.dordavio.blueprint.rewrite.widgets.upsell.UpSellCompoundView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun View.drawAt(w: Int, h: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
        draw(Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)))
    }

    private fun View.touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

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
        dial.touch(MotionEvent.ACTION_DOWN, 300f, 300f)
        dial.touch(MotionEvent.ACTION_UP, 300f, 300f)
        dial.touch(MotionEvent.ACTION_DOWN, 590f, 300f)
        assertEquals(listOf("centre", "pan"), events.seen.filter { it != "focal" && it != "now" })
    }

    @Test
    fun barChartLaysOutBarsByScaleAndReportsTheTouchedBar() {
        val bars = listOf(0.25, 1.0, 0.5).mapIndexed { i, scale ->
            BarStack(Bar(scale, scale * 40, null, RectF(), "day $i", "$i"), emptyList())
        }
        val touched = mutableListOf<Int>()
        val chart = BarChart(context).apply {
            onBarIndexListener = BarChart.SimpleOnBarIndexListener(doOnIndexDrag = { touched += it })
            setBarChartData(bars, UsageTarget.stub(isSet = false), BarChart.PeriodSelection.DAY_OVER_DAY, false)
        }
        chart.drawAt(600, 400)
        val rects = bars.map { it.totalBar.barRectF }
        assertEquals(true, rects[1].height() > rects[2].height() && rects[2].height() > rects[0].height())
        chart.touch(MotionEvent.ACTION_DOWN, rects[2].centerX(), rects[2].centerY())
        assertEquals(listOf(2), touched)
    }

    @Test
    fun gaugeAngleIsLogScaledAndClamped() {
        assertEquals(0f, angleForProgress(20.0, 50.0, 12800.0), 0.01f)
        assertEquals(200f, angleForProgress(1600.0, 50.0, 12800.0), 0.01f)
        assertEquals(200f, angleForProgress(-1600.0, 50.0, 12800.0), 0.01f)
        assertEquals(320f, angleForProgress(99999.0, 50.0, 12800.0), 0.01f)
    }

    @Test
    fun usageAndCostFormatting() {
        val missing = Bar(0.0, null, null, RectF(), "", "")
        assertEquals("Pending", missing.formatUsageValue(lastIndex = true))
        assertEquals("Missing", missing.formatUsageValue(lastIndex = false))
        assertEquals("12.5 kWh", missing.copy(value = 12.5).formatUsageValue(lastIndex = false))
        assertEquals("1,235", 1234.6.formatUsageValue())
        assertEquals("0.5", 0.5.formatUsageValue())
        AppState.serviceNetwork = ServiceNetwork(5, 0.2, null)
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
        upSell.findViewById<View>(com.dordavio.blueprint.R.id.upgradeClickSpace).performClick()
        assertEquals(listOf(UpSellCompoundView.CTA_REQUEST), clicks)
    }
}
