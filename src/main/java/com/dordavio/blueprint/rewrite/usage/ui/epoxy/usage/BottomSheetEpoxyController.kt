/*
 * Turns one usage request, plus optional bottom-sheet data, device list and hourly averages, into
 * the Epoxy models of the usage bottom sheet. A non-null device list switches to filter mode,
 * where only a carousel is built: a weather chip followed by one chip per device. A null list
 * builds the usage panel instead: a target card, then a year-over-year card, an electricity
 * breakdown by thing, a time-of-use card and an upsell card, each only when its data or flag
 * allows. The public properties are read only during a build, so a change to them shows after the
 * next setData. The three listeners go straight to the models that raise those clicks.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.CarouselModel_
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.Typed4EpoxyController
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.core.prettyPrint
import com.dordavio.blueprint.rewrite.mvi.usage.domain.BrainStemBottomSheetData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isMeter
import com.dordavio.blueprint.rewrite.usage.scaleToMaxVal
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar
import com.dordavio.blueprint.rewrite.widgets.upsell.OnUpSellClickListener
import com.dordavio.blueprint.rewrite.widgets.upsell.UpSellEpoxyModel_

/**
 * As a Typed4 controller, setData takes the request, sheet data, device list and hourly pair in
 * that order, and Epoxy then calls buildModels with them.
 */
class BottomSheetEpoxyController(
    private val onBudgetClickedListener: UsageTargetEpoxyModel.OnBudgetClickListener,
    private val onFilterClickedListener: OnFilterClickedListener,
    private val onUpSellClickListener: OnUpSellClickListener,
    private var fuelType: FuelType
) : Typed4EpoxyController<BrainStemUsageRequest, BrainStemBottomSheetData, List<DomainThing>, Pair<List<HourlyAverageBar>, List<DomainUsage.CostContainer>>>() {
    /**
     * Handed unchanged to every filter chip built in filter mode.
     */
    var selectedId: String? = null
    /**
     * Passed to the target, year-over-year and breakdown cards.
     */
    var showCost: Boolean = false
    /**
     * Gates the upsell card, which is only built in panel mode.
     */
    var showUpSellCard: Boolean = false
    /**
     * Read only by the weather chip in filter mode.
     */
    var weatherEnabled: Boolean = false

    override fun buildModels(
        usageRequest: BrainStemUsageRequest,
        bottomsheetData: BrainStemBottomSheetData?,
        deviceList: List<DomainThing>?,
        hourlyAveragedList: Pair<List<HourlyAverageBar>, List<DomainUsage.CostContainer>>?
    ) {

        // Any non-null list, even an empty one, selects filter mode, so callers pass null to get
        // the usage panel; emptyList() yields a carousel holding just the weather chip.
        if (deviceList != null) {

            // Collected first because the carousel takes its children as one list rather than
            // through addTo.
            val modelList = arrayListOf<EpoxyModel<*>>()

            // The weather chip always sits first in the carousel, under the fixed id "weather".
            modelList.add(
                WeatherFilterEpoxyModel_()
                    .id("weather")
                    .onFilterClickListener(onFilterClickedListener)
                    .weatherEnabled(weatherEnabled)
            )

            //Add deviceList
            if (deviceList.isNotEmpty()) {
                // Device uuids become model ids, which Epoxy needs unique within the carousel, so
                // two devices sharing a uuid would clash.
                deviceList.forEach { filterItem ->
                    modelList.add(
                        FilterEpoxyModel_()
                            .id(filterItem.uuid)
                            .domainThing(filterItem)
                            .selectedId(selectedId)
                            .onFilterClickListener(onFilterClickedListener)
                            .thingTypes(bottomsheetData?.thingTypes ?: emptyList())
                    )
                }
            }

            // In filter mode this carousel is the only model added to the controller.
            CarouselModel_()
                .id("carousel")
                .models(modelList)
                .addTo(this)

        } else {

            // Always built in panel mode; with null sheet data, UIUsageTarget receives null for
            // both the target and the whole-home usage.
            UsageTargetEpoxyModel_()
                .id("usageTarget")
                .fuelType(fuelType)
                .uiUsageTarget(
                    UIUsageTarget(
                        bottomsheetData?.usageTarget,
                        usageRequest,
                        fuelType,
                        bottomsheetData?.wholeHomeUsage
                    )
                )
                .showCost(showCost)
                .onBudgetClickListener(onBudgetClickedListener)
                .addTo(this)

            // Needs both the sheet data and its yoy entry to be non-null.
            bottomsheetData?.let { yearOverYearBottomSheet ->
                yearOverYearBottomSheet.yoy?.let {
                    YearOverYearComparisonEpoxyModel_()
                        .id("yoy")
                        .fuelType(fuelType)
                        .showCost(showCost)
                        .uiYearOverYearComparison(it)
                        .addTo(this)
                }
            }

            // Inside apply, `this` is the sheet data, which is why the models below add themselves
            // to the labelled controller.
            bottomsheetData?.apply {
                // Meter entries are left out of the listed rows but still count toward the maximum
                // taken below.
                val thingsList = breakdown.filterKeys { !it.isMeter() }

                // Only electricity gets a breakdown; other fuel types skip it even when things are
                // present.
                if (thingsList.isNotEmpty() && fuelType == FuelType.ELECTRICITY) {
                    // The header shows the request's start-to-end range, formatted for its
                    // interval.
                    UsageBreakdownHeaderEpoxyModel_()
                        .id("breakdownHeader")
                        .periodValue(
                            Pair(
                                usageRequest.startDate.toDateTime(),
                                usageRequest.endDate.toDateTime()
                            ).prettyPrint(usageRequest.interval)
                        )
                        .addTo(this@BottomSheetEpoxyController)

                    // Read from stored preferences on every build through the app-wide context; it
                    // picks which ceiling each row's bar is scaled against.
                    val anyNegativeDailyData = NonVolatileSharedPreferences().getAnyNegativeDailyData(AppState.context);

                    //Calculate ratio based on the max value
                    val maxRatio =
                        breakdown.maxBy { it.value.totalUnit ?: 0.0 }

                    // With negative daily data, each row scales against the largest totalUnit
                    // across the whole breakdown, so totals 2 and 6 plus a meter at 10 all use 10.
                    // Otherwise each row scales against the whole-home totalUnit. A missing total
                    // counts as 0.0, and only the final row gets bottom set to true.
                    thingsList.onEachIndexed { index, it ->
                        ThingUsageBreakdownEpoxyModel_()
                            .id(it.key.uuid)
                            .showCost(showCost)
                            .fuelType(fuelType)
                            .thingTypes(thingTypes)
                            .thingBreakdown(
                                ThingsUsageBreakDown(
                                    it.value, if (anyNegativeDailyData) {
                                        (it.value.totalUnit ?: 0.0).scaleToMaxVal(
                                            maxRatio?.value?.totalUnit, 0.0
                                        ).toFloat()
                                    } else {
                                        //Share of the whole-home total, 0 without one
                                        (it.value.totalUnit ?: 0.0).scaleToMaxVal(
                                            wholeHomeUsage.totalUnit, 0.0
                                        ).toFloat()
                                    }
                                )
                            )
                            .bottom(index == thingsList.size - 1)
                            .addTo(this@BottomSheetEpoxyController)
                    }
                }
            }

            // Only for day-interval requests that have hourly data; the pair of bars and cost
            // containers is passed whole.
            if (usageRequest.interval == IntervalConstants.day && hourlyAveragedList != null) {
                TouBreakdownEpoxyModel_()
                    .id("touBreakdown")
                    .dailyAverageData(hourlyAveragedList)
                    .addTo(this)
            }

            //Add Upsell item if needed
            if (showUpSellCard) {
                // When flagged, the upsell card is the last model in the panel.
                UpSellEpoxyModel_()
                    .id("upsell")
                    .fuelType(fuelType)
                    .onUpSellClickListener(onUpSellClickListener)
                    .addTo(this)
            }
        }
    }
}
