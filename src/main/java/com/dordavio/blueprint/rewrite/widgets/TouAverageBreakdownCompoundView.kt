package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapePathModel
import com.dordavio.blueprint.R
import com.dordavio.blueprint.domain.Section
import com.dordavio.blueprint.network.util.URLBuilder
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.OnPeakSelectedListener
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.TouPeakBreakdownEpoxyController
import com.dordavio.blueprint.tools.SectionContainerActivity

/**
 * Concrete compound view to display the hourly average usage of a utility company's TOU cost plan
 *
 * @property controller [TouPeakBreakdownEpoxyController] to model the 'peak period' recycler view
 * @property data hourly average bar data
 */
class TouAverageBreakdownCompoundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle),
        OnPeakSelectedListener {

    val controller: TouPeakBreakdownEpoxyController = TouPeakBreakdownEpoxyController(this)
    var data: List<HourlyAverageBar> = listOf()

    private lateinit var touHourlyBarChart: HourlyBarChart
    private lateinit var rvPeakBreakdown: RecyclerView
    private lateinit var textShiftUsageCTA: TextView

    init {
        inflate(context, R.layout.layout_tou_average_breakdown, this)

        this.touHourlyBarChart = rootView.findViewById<HourlyBarChart>(R.id.touHourlyBarChart)
        this.rvPeakBreakdown = rootView.findViewById<RecyclerView>(R.id.rvPeakBreakdown)
        this.textShiftUsageCTA = rootView.findViewById<TextView>(R.id.textShiftUsageCTA)

        rvPeakBreakdown.apply {
            adapter = controller.adapter
            layoutManager = TouAverageBreakdownLayoutManager(context, context)
        }

        val shapeAppearanceModel = ShapePathModel().apply {
            setAllCorners(RoundedCornerTreatment(resources
                    .getDimensionPixelSize(R.dimen.mtrl_card_corner_radius).toFloat()))
        }
        val drawable = MaterialShapeDrawable(shapeAppearanceModel)
        // The view's tint applies to the shape background set next, which fills it white.
        backgroundTintList = (ColorStateList.valueOf(Color.WHITE))
        background = drawable

        textShiftUsageCTA.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, SectionContainerActivity::class.java)
                // The flag is required because startActivity is called on a Context that may not
                // be an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("section", Section.WEBVIEW_CONTENT.internalValue)
                val extras = Bundle()
                extras.putString("title", "Help Center")
                extras.putString("url", URLBuilder.buildToTimeOfUseUrl().toString())
                intent.putExtra("extras", extras)
                context.startActivity(intent)
            }
        })

    }

    /**
     * Updates the bar chart's rate group colors, coaching data and hourly averages, then
     * regroups the data for the peak breakdown list.
     */
    fun updateData(data: Pair<List<HourlyAverageBar>, List<DomainUsage.CostContainer>>) {
        val rateGroupPaintList: MutableList<RateGroupPaint> = mutableListOf()
        data.second.forEach { costContainer: DomainUsage.CostContainer ->
            with(costContainer) {
                rateGroupPaintList.add(
                    RateGroupPaint(
                        rateGroupId = rateGroupingId,
                        paint = Paint().apply {
                            isAntiAlias = true
                            style = Paint.Style.FILL
                            // colorCode is stored without the leading '#'. parseColor throws on a
                            // malformed code, and a missing code falls back to the chart's
                            // off-peak color.
                            color = rateGroup?.colorCode?.let { Color.parseColor("#${it}") }
                                    ?: touHourlyBarChart.defaultOffPeakBarColor
                        },
                        textColor = rateGroup?.colorCode?.let { Color.parseColor("#${it}") }
                                ?: touHourlyBarChart.defaultOffPeakBarColor
                    )
                )
            }
        }
        // The paints are set before the coaching and hourly lists that are drawn with them.
        touHourlyBarChart.setParentColorList(rateGroupPaintList)

        val coachingDataList: MutableList<CoachingData> = mutableListOf()

        // calculate max usage
        val maxUsage = data.first.maxByOrNull { hourlyAverageBar ->
            hourlyAverageBar.totalUnit ?: 0.0 }
        // peak avg usage hours
        val amountOnPeakUsageHours = data.first.filter { it.rateGroupId == 4 }
        // peak avg usage
        val averageOnPeakUsage = amountOnPeakUsageHours
                .sumByDouble { it.totalUnit ?: 0.0 } / amountOnPeakUsageHours.size
        // peak cost
        val peakCost = data.second.find { it.rateGroupingId == 4 }?.rateIntervalType?.unitCost ?: 1.0

        // tiers
        val dataExcludingPeak = data.first.filterNot { it.rateGroupId == 4 }.groupBy {
            // groupBy keeps the groups in order of first appearance, so the coaching entries
            // follow the chart's order.
            it.rateGroupId
        }

        // column indices; without peak hours there is no peak average to coach against
        if (amountOnPeakUsageHours.isNotEmpty()) dataExcludingPeak.forEach { (rateGroup, hourlyAverageBarList) ->
            val firstIndex = data.first.indexOf(data.first.first {
                // The span runs from the group's first bar to its last bar in the full list, so
                // any bars of other groups in between fall inside it.
                it.rateGroupId == rateGroup
            })
            val lastIndex = data.first.indexOf(data.first.last {
                it.rateGroupId == rateGroup
            })

            // A group without its own cost container takes peakCost, so its ratio is 1. peakCost
            // itself falls back to 1.0 when no group 4 container exists.
            val tierCost: Double = data.second.find {
                it.rateGroupingId == rateGroup
            }?.rateIntervalType?.unitCost ?: peakCost

            // (peak cost / tier cost) * peak avg usage, relative to the max usage
            val instantaneousCostInOffPeak = ((peakCost / tierCost) * averageOnPeakUsage)
                    .div(maxUsage?.totalUnit!!)

            // For example, a peak cost of 0.30 over a tier cost of 0.10 with a 1.2 peak average
            // and a 4.0 max gives 3 × 1.2 / 4 = 0.9, the level drawn across this tier's columns.
            coachingDataList.add(CoachingData(
                    instantaneousCostInOffPeak.toFloat(),
                    Pair(firstIndex, lastIndex)
            ))
        }

        touHourlyBarChart.setCoachingList(coachingDataList)
        touHourlyBarChart.setHourlyAverageList(data.first)
        groupListForSelection(data.first)
    }

    /**
     * Modifies the controller state to dynamically model from the chart's data set.
     */
    private fun groupListForSelection(data: List<HourlyAverageBar>) {
        // need to add peak to the end of the list
        val peakData = data.filter { it.rateGroupId == 4 }
        val offPeakData = data.filterNot {
            it.rateGroupId == 4
        }.groupBy {
            it.rateGroupId
        }

        // init a new mutable list to eventually add to the controller
        val viewModels: MutableList<List<HourlyAverageBar>> = mutableListOf()
        // Off-peak groups come first and the peak group, when there is one, is added after them,
        // so peak always sits at the end of the list.
        offPeakData.forEach { (groupId: Int, listOfHourlyAverageBars: List<HourlyAverageBar>) ->
            viewModels.add(listOfHourlyAverageBars)
        }
        if (peakData.isNotEmpty()) viewModels.add(peakData)

        // create an mega bar

        val megaBar = totalCoachingDefault.copy(
                totalUnit = data.sumByDouble {
                    it.totalUnit ?: 0.0
                },
                startTime = data.firstOrNull()?.startTime ?: totalCoachingDefault.startTime,
                cost = data.sumByDouble {
                    it.cost ?: 0.0
                })

        // The mega bar totals units and cost over every bar, peak included, and takes the first
        // bar's start time, so it is added only when there are bars.
        if (data.isNotEmpty()) viewModels.add(listOf(megaBar))
        controller.setData(viewModels)
    }

    override fun onCostContainerClicked(rateGroupId: Int) {
        // Selecting a row in the list highlights the matching rate group in the chart.
        touHourlyBarChart.selectPeak(rateGroupId)
    }
}
