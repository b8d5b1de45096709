/*
 * Drives BottomSheetEpoxyController and TouAverageBreakdownCompoundView under Robolectric with one
 * fixed day of data: a whole-home meter at 20 kWh with two devices at 5 and 2 kWh, 24 hourly bars
 * in three rate groups, and one cost container per group. Each test builds a controller around a
 * single Listener that implements all three click interfaces and feeds it through setData. It then
 * either reads the resulting model list or creates, binds and clicks real views, checking both
 * what is listed and which callback fires. The show helper is called after setData, so the adapter
 * already holds its models when the RecyclerView lays out.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.Carousel
import com.airbnb.epoxy.CarouselModel_
import com.airbnb.epoxy.EpoxyController
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.BrainStemBottomSheetData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.widgets.BudgetProgressBar
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar
import com.dordavio.blueprint.rewrite.widgets.TouAverageBreakdownCompoundView
import com.dordavio.blueprint.rewrite.widgets.upsell.OnUpSellClickListener
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomSheetEpoxyControllerTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the test now running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Start of yesterday, so every hour added to it below stays within one whole day.
     */
    private val day = DateTime.now().minusDays(1).withTimeAtStartOfDay()
    private val request = BrainStemUsageRequest(1, 1, day.plusDays(1).toUsageDateFormat(), IntervalConstants.day,
        serviceNetworkId = 5, startDate = day.toUsageDateFormat(), includeCalculated = false)
    /**
     * The meter's 20 kWh is the whole-home total that the device rows are measured against.
     */
    private val meter = DomainThing("m", "Home", category = "wholeHomeMeter")
    private val ac = DomainThing("ac", "AC", "Central AC", "device")
    private val fridge = DomainThing("fr", "Fridge", "Fridge", "device")
    private fun usage(thing: DomainThing, kWh: Double) = DomainUsage(thing = thing, startTime = day.toUsageDateFormat(), totalUnit = kWh)
    /**
     * The map gives each thing its usage, and 5 of 20 and 2 of 20 kWh are the device shares
     * asserted later. The AC's type also appears in the type list together with its colour string.
     */
    private val sheet = BrainStemBottomSheetData(usage(meter, 20.0), null, UsageTarget.stub(true),
        listOf(DomainThingType("Central AC", "#FF0000")),
        mapOf(meter to usage(meter, 20.0), ac to usage(ac, 5.0), fridge to usage(fridge, 2.0)),
        UIYearOverYearComparison(usage(meter, 20.0), null))

    // Hours 0-6 and 21-23 are rate group 1, 7-15 group 2, 16-20 the peak group 4; 1 kWh each.
    private val hours = (0 until 24).map { h ->
        val group = when (h) { in 7..15 -> 2; in 16..20 -> 4; else -> 1 }
        // Each bar holds 1 kWh, so a group's total equals its hour count. The other numeric fields
        // grow with the group number, which keeps the groups apart.
        HourlyAverageBar(1.0, day.plusHours(h).toUsageDateFormat(), 0.5f, RectF(), 10.0 * group, group, 0, 0.1 * group, "group $group")
    }
    /**
     * One container each for groups 1, 2 and 4, carrying that number both as rateGroupingId and in
     * its DomainRateGroup.
     */
    private val containers = listOf(1, 2, 4).map {
        DomainUsage.CostContainer(day.toUsageDateFormat(), 1.0, 0.1, rateGroupingId = it, granularity = "day", thingUuid = "m",
            rateGroup = DomainRateGroup(it, "group $it", 1, "00FF0$it"))
    }

    /**
     * One object stands in for all three listeners, so seen records every budget, weather and
     * filter callback in the order it fired; upsell clicks record nothing.
     */
    private class Listener : UsageTargetEpoxyModel.OnBudgetClickListener, OnFilterClickedListener, OnUpSellClickListener {
        val seen = mutableListOf<String>()
        override fun onBudgetClicked() { seen += "budget" }
        override fun onWeatherClicked() { seen += "weather" }
        override fun onFilterSelected(domainThing: DomainThing?) { seen += "filter ${domainThing?.uuid}" }
        override fun onUpgradeClick(i: Int) {}
        override fun onHideUpsSellClick() {}
    }

    /**
     * Attaches the controller's adapter to a RecyclerView 1080 pixels wide and unbounded in
     * height, so every row is created and bound. Idling the main looper then runs work posted
     * during layout before the test reads any children.
     */
    private fun EpoxyController.show(): RecyclerView = RecyclerView(context).also {
        it.layoutManager = LinearLayoutManager(context)
        it.adapter = adapter
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        it.layout(0, 0, 1080, it.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun usageSectionsListTheirRowsAndTheBudgetRowReachesItsListener() {
        val listener = Listener()
        // The same listener is passed for budget, filter and upsell clicks.
        val controller = BottomSheetEpoxyController(listener, listener, listener, FuelType.ELECTRICITY)
        controller.setData(request, sheet, null, Pair(hours, containers))
        // copyOfModels is the list built by setData, in display order.
        val models = controller.adapter.copyOfModels
        // The expected order is the budget row, the year-over-year comparison, a breakdown header,
        // one row per device and then the time-of-use breakdown. The device shares are 0.25 for 5
        // of 20 kWh and 0.1 for 2 of 20 kWh.
        assertEquals(listOf("UsageTargetEpoxyModel_", "YearOverYearComparisonEpoxyModel_", "UsageBreakdownHeaderEpoxyModel_",
            "ThingUsageBreakdownEpoxyModel_", "ThingUsageBreakdownEpoxyModel_", "TouBreakdownEpoxyModel_"), models.map { it.javaClass.simpleName })
        // Each device row's share of the whole home; the meter gets no row.
        assertEquals(listOf(0.25f, 0.1f), models.filterIsInstance<ThingUsageBreakdownEpoxyModel_>().map { it.thingBreakdown().percent })

        // This RecyclerView only serves as the parent for view holders created and bound by hand;
        // it is never laid out.
        val rows = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        // Position 0 holds the UsageTargetEpoxyModel_, so this holder is the budget row.
        val budgetRow = controller.adapter.onCreateViewHolder(rows, controller.adapter.getItemViewType(0))
        controller.adapter.onBindViewHolder(budgetRow, 0)
        // A click on the row's root view is enough to reach onBudgetClicked.
        budgetRow.itemView.performClick()
        assertEquals(listOf("budget"), listener.seen)
        // A row bound again (scrolled back into view) still draws one fill.
        val acRow = controller.adapter.onCreateViewHolder(rows, controller.adapter.getItemViewType(3))
        // Position 3 is the AC row, the first ThingUsageBreakdownEpoxyModel_ in the list.
        repeat(2) { controller.adapter.onBindViewHolder(acRow, 3) }
        assertEquals(1, acRow.itemView.findViewById<BudgetProgressBar>(R.id.barUsage).data.size)
    }

    @Test
    fun deviceListShowsWeatherThenThingChipsThatReachTheListener() {
        val listener = Listener()
        val controller = BottomSheetEpoxyController(listener, listener, listener, FuelType.ELECTRICITY)
        // This is set before setData, so the AC chip is built as the selected one.
        controller.selectedId = "ac"
        // With a device list and no hourly data, the controller emits only the carousel of filter
        // chips.
        controller.setData(request, sheet, listOf(ac, fridge), null)
        val carousel = controller.adapter.copyOfModels.single() as CarouselModel_
        assertEquals(listOf("WeatherFilterEpoxyModel_", "FilterEpoxyModel_", "FilterEpoxyModel_"), carousel.models().map { it.javaClass.simpleName })

        // The carousel is the list's only child, and its children are the chips in model order:
        // weather, AC, fridge.
        val chips = controller.show().getChildAt(0) as Carousel
        (0 until 3).forEach { chips.getChildAt(it).performClick() }
        // The selected chip clears the filter, another selects its thing.
        assertEquals(listOf("weather", "filter null", "filter fr"), listener.seen)
    }

    @Test
    fun touBreakdownShowsOneRowPerRateGroupWithItsShareThenTheTotal() {
        val view = TouAverageBreakdownCompoundView(context)
        // The same bars and containers are handed straight to the view, which tests its breakdown
        // without going through the controller.
        view.updateData(Pair(hours, containers))
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 1080, view.measuredHeight)
        // Idling lets the inner RecyclerView bind its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = view.findViewById<RecyclerView>(R.id.rvPeakBreakdown)
        val shown = (0 until rows.childCount).map { rows.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.textPeakTitle).text.toString() + ": " + it.findViewById<TextView>(R.id.textPeakUsageUnit).text
        }
        // Ten, nine and five hours at 1 kWh each give 10, 9 and 5 kWh, and the total row adds
        // these up to 24.
        assertEquals(listOf("group 1: 10.0 kWh", "group 2: 9.0 kWh", "group 4: 5.0 kWh", "Total: 24.0 kWh"), shown)
    }
}
