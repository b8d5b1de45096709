/*
 * Wraps a BarChart together with a total and date readout for the selected bar, a no-weather
 * overlay and an Epoxy list of coloured key labels. Callers pass bars through setData, then pick a
 * bar with setSelectedIndex, which forwards the index to the chart and rebuilds the key list from
 * that BarStack. The showCost and showDissag calls run the current selection again so the labels
 * follow. Before setData, bars is empty, so a selection gives an empty key list and never reaches
 * the lateinit usageTarget.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.epoxy.EpoxyRecyclerView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.usage.convertSpendingValueToUsageValue
import com.dordavio.blueprint.rewrite.usage.getCurrencySymbol
import com.dordavio.blueprint.rewrite.usage.kWhToDollars
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import java.util.ArrayList

/**
 * Prefixes put in front of the key label text that updateLabels builds.
 */
const val GAS_AMR_SYNC_PREFIX = "Syncing "

const val estimatePrefix = "Estimate: "

const val overBudgetPrefix = "Over Budget: "

class BarChartCompoundView : ConstraintLayout {

    /**
     * Control whether or not usage estimation is displayed as an item in the bar chart keys list.
     */
    var showEstimate = false
    /**
     * Percentage shown in the sync label, read only when fuelType is GAS and gasAmrSyncComplete is
     * false.
     */
    var gasAmrSyncStatus = 0
    var gasAmrSyncComplete = true
    var touEnabled = true
        set(value) {
            field = value
            // The setter does not run the selection again, so TOU labels change only on the next
            // setSelectedIndex.
            barChart.touEnabled = value
        }
    /**
     * Chooses cost or usage formatting for the total and for every label. Only showCost() sets it,
     * because the showCost argument of setData goes to the chart alone.
     */
    private var showCost = false
    private lateinit var usageTarget: UsageTarget
    private val barChartKeyController = BarChartKeyController()
    private val barChart: BarChart
    /**
     * These getters call findViewById on every access and do not cache the view.
     */
    private val textBarChartSelectedValueTotal: TextView
        get() = findViewById(R.id.textBarChartSelectedValueTotal)
    private val textBarChartSelectedValueDate: TextView
        get() = findViewById(R.id.textBarChartSelectedValueDate)
    private val textNoWeatherForBill: TextView
        get() = findViewById(R.id.textNoWeatherForBill)
    private val rvBarChartLabels: EpoxyRecyclerView
        get() = findViewById(R.id.rvBarChartLabels)
    /**
     * -1 means no bar is selected; showDissag and showCost run the selection again only when this
     * is 0 or more.
     */
    private var selectedIndex = -1
    /**
     * Copy of the last setData list; updateLabels indexes it by the selected position.
     */
    private val bars = mutableListOf<BarStack>()
    private var fuelType = FuelType.ELECTRICITY
    private val currency: String
    /**
     * Reused buffer: updateLabels clears it and hands the controller a copy made with toList.
     */
    private var barChartLabelList = ArrayList<BarChartLabel>()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // inflate attaches the layout to this view, so the findViewById lookups below search the
        // inflated children.
        inflate(context, R.layout.layout_bar_chart_compound, this).apply {
            barChart = findViewById(R.id.barChart)
            // A null animator makes each key-list rebuild appear at once, without change
            // animations.
            rvBarChartLabels.itemAnimator = null
            rvBarChartLabels.setController(barChartKeyController)
            rvBarChartLabels.clipToOutline = true
        }
        // The locale's own symbol, or the generic sign where the locale names no country.
        currency = getCurrencySymbol()
    }

    fun setData(
        barData: List<BarStack>,
        usageTarget: UsageTarget,
        periodSelection: BarChart.PeriodSelection,
        showCost: Boolean,
        interval: Interval
    ) {
        // Clearing here does not refresh the key list, and selectedIndex is kept, so old labels
        // stay until the next setSelectedIndex.
        barChartLabelList.clear()
        this.usageTarget = usageTarget
        bars.clear()
        bars.addAll(barData)
        barChart.setBarChartData(barData, usageTarget, periodSelection, showCost)
        // The overlay shows only when weather is on and the interval is the bill tab. A later
        // enableWeather does not touch the overlay.
        if (barChart.showWeather && interval == IntervalConstants.bill) {
            showNoWeatherForBillTabOverlay()
        } else {
            textNoWeatherForBill.gone()
        }
    }

    private fun showNoWeatherForBillTabOverlay() {
        textNoWeatherForBill.visible()
    }

    /**
     * Set weather averaging list for the bar chart graph.
     */
    fun showBarGraphWeather(averagedWeather: List<BarWeather>) {
        barChart.barChartWeatherList.clear()
        barChart.barChartWeatherList.addAll(averagedWeather)
    }

    /**
     * Hide or show the weather bars on the bar chart
     */
    fun enableWeather(enable: Boolean) {
        barChart.showWeather = enable
    }

    fun showDissag(dissagList: List<BarStack>, gradientPair: Pair<Int, Int>) {
        barChart.showDissag(dissagList, gradientPair)
        // Runs the selection again so the total and estimate use the new dissag bars.
        if (selectedIndex > -1) {
            setSelectedIndex(selectedIndex)
        }
    }

    fun showCost(showCost: Boolean) {
        this.showCost = showCost
        if (selectedIndex > -1) {
            setSelectedIndex(selectedIndex)
        }
    }

    fun setBarIndexListener(barIndexListener: BarChart.SimpleOnBarIndexListener) {
        barChart.onBarIndexListener = barIndexListener
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
        barChart.selectedIndex = selectedIndex
        updateLabels(selectedIndex)
    }

    private fun updateLabels(selectedIndex: Int) {
        barChartLabelList.clear()
        // With 5 bars, index 5 exceeds lastIndex 4 and is skipped. The key list then empties, but
        // the date and total text keep their previous values.
        if (bars.isNotEmpty() && selectedIndex <= bars.lastIndex && selectedIndex >= 0) {
            val selectedBar = bars[selectedIndex]

            updateDate(selectedBar.totalBar.flagLabel)
            updateValue(selectedBar, selectedIndex)

            // Labels are added in this order: sync status, TOU parts, over budget, estimate.
            if (fuelType == FuelType.GAS && !gasAmrSyncComplete) {
                addGasAmrSyncStatus(gasAmrSyncStatus)
            }

            // A null total value counts as 0, so TOU labels need a positive total, TOU parts and
            // touEnabled.
            if ((selectedBar.totalBar.value
                    ?: 0.0) > 0.0 && selectedBar.touBars.isNotEmpty() && touEnabled
            ) {
                selectedBar.touBars.forEach {
                    addTouLabel(it)
                }
            }

            // In cost mode the cost, or the value passed through usageToSpending when cost is
            // null, is compared with targetValue as stored. In usage mode targetValue goes through
            // convertSpendingValueToUsageValue with kWhToDollars() first.
            if (usageTarget.isSet && !touEnabled) {
                if (showCost) {
                    addUsageTargetLabel(
                        selectedBar.totalBar.cost ?: selectedBar.totalBar.let {
                            (it.value ?: 0.0).usageToSpending()
                        }, usageTarget.targetValue
                    )
                } else {
                    addUsageTargetLabel(
                        selectedBar.totalBar.value ?: 0.0, usageTarget.targetValue.toFloat().convertSpendingValueToUsageValue(
                            kWhToDollars()
                        ).toDouble()
                    )
                }
            }

            if (showEstimate) {
                addEstimateLabel(selectedIndex)
            }
        }
        barChartKeyController.setData(barChartLabelList.toList())
    }

    /**
     * parseColor throws when touPeakColor cannot be parsed as a colour string.
     */
    private fun addTouLabel(tou: Bar) {
        barChartLabelList.add(
            BarChartLabel(
                color = Color.parseColor(tou.touPeakColor),
                label = "${tou.description} ${tou.formatUsageValue(
                    showCost,
                    fuelType,
                    false
                )}"
            )
        )
    }

    private fun addEstimateLabel(selectedIndex: Int) {
        // Dissag estimates are used only when the dissag list pairs one to one with bars. A null
        // estimate gives an empty string, and then no label is added.
        val componentSum: String = if (!barChart.dissagBars.isEmpty() && barChart.dissagBars.size == bars.size) {
            barChart.dissagBars[selectedIndex].totalBar.usageEstimate?.let { usage ->
                usage.formatUsage(
                    showCost,
                    fuelType,
                    barChart.dissagBars[selectedIndex].totalBar.costEstimate
                )
            } ?: ""
        } else {
            bars[selectedIndex].totalBar.usageEstimate?.let { usage ->
                usage.formatUsage(showCost, fuelType, bars[selectedIndex].totalBar.costEstimate)
            } ?: ""
        }

        if (componentSum.isNotEmpty()) {
            barChartLabelList.add(
                BarChartLabel(
                    color = context.getColor(R.color.icon_color_primary),
                    label = "$estimatePrefix $componentSum"
                )
            )
        }
    }

    private fun addGasAmrSyncStatus(status: Int) {
        barChartLabelList.add(
            BarChartLabel(
                color = context.getColor(R.color.icon_color_primary),
                label = "$GAS_AMR_SYNC_PREFIX $status%"
            )
        )
    }

    /**
     * Only a positive difference adds a label. Value 120 against target 100 gives diff 20, which
     * fills both the usage and the cost arguments of formatUsage.
     */
    private fun addUsageTargetLabel(selectedBarValue: Double, targetValue: Double) {
        val diff = selectedBarValue - targetValue
        if (diff > 0) {
            barChartLabelList.add(
                BarChartLabel(
                    color = context.getColor(R.color.overBudgetDefault),
                    label = "$overBudgetPrefix ${(diff).formatUsage(showCost, fuelType, diff)}"
                )
            )
        }
    }

    /**
     * DAY_OVER_DAY uses 18sp and every other period uses 28sp. updateValue calls this on each
     * selection.
     */
    fun updateTextSize(periodSelection: BarChart.PeriodSelection) {
        if (periodSelection == BarChart.PeriodSelection.DAY_OVER_DAY) {
            textBarChartSelectedValueTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        } else {
            textBarChartSelectedValueTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        }
    }

    private fun updateValue(selectedBar: BarStack, selectedIndex: Int) {
        updateTextSize(barChart.periodSelection)
        // The dissag total is preferred whenever the index fits that list. The flag passed is true
        // only for the last bar of whichever list is used.
        textBarChartSelectedValueTotal.text = if (barChart.dissagBars.isNotEmpty() && selectedIndex <= barChart.dissagBars.lastIndex) {
            "${barChart.dissagBars[selectedIndex].totalBar.formatUsageValue(
                showCost,
                fuelType,
                selectedIndex == barChart.dissagBars.lastIndex,
                true
            )} total"
        } else {
            "${selectedBar.totalBar.formatUsageValue(
                showCost,
                fuelType,
                selectedIndex == bars.lastIndex,
                true
            )} total"
        }
    }

    private fun updateDate(flagDateLabel: String) {
        textBarChartSelectedValueDate.text = flagDateLabel
    }

    /**
     * This does not run the selection again, so the labels take the new fuel type on the next
     * setSelectedIndex.
     */
    fun setFuelType(fuelType: FuelType) {
        this.fuelType = fuelType
        barChart.fuelType = fuelType
    }
}
