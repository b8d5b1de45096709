/*
 * Renders one time-of-use rate group as an Epoxy row, with a title, an icon, usage and cost
 * figures, and a summary section that can expand and collapse. bind looks up each child view and
 * stores it in a lateinit field, then runs the setters. The setters and click handlers read those
 * fields, so they work only after bind. The first bar of list decides the rate group, title and
 * icon. Expanding or collapsing the summary reports the rate group to onPeakSelectedListener, with
 * -1 meaning none.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.widgets.costString
import com.dordavio.blueprint.rewrite.widgets.formatSummedCostNoPrefix
import com.dordavio.blueprint.rewrite.widgets.formatUsage
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar
import org.joda.time.DateTime

@EpoxyModelClass(layout = R.layout.epoxy_item_hourly_average_breakdown)
abstract class HourlyAverageBreakdownEpoxyModel : EpoxyModelWithHolder<HourlyAverageBreakdownEpoxyHolder>() {

    /**
     * The bars of one rate group; first() is read throughout, so an empty list throws
     * NoSuchElementException.
     */
    @EpoxyAttribute
    lateinit var list: List<HourlyAverageBar>

    /**
     * Receives the rate group id when the summary expands, and -1 when it collapses or the row has
     * no rate group.
     */
    @EpoxyAttribute
    lateinit var onPeakSelectedListener: OnPeakSelectedListener

    /**
     * Reassigned on every bind, so these point at the view currently bound to the recycled row.
     */
    private lateinit var root: ConstraintLayout
    private lateinit var imagePeakIcon: ImageView
    private lateinit var chevron: ImageView
    private lateinit var textPeakCurrencyPerUnitValue: TextView
    private lateinit var textPeakUsageUnit: TextView
    private lateinit var textPeakUsageCost: TextView
    private lateinit var textPeakSummaryTitle: TextView
    private lateinit var textPeakSummary: TextView
    private lateinit var containerPeakBreakdownSummary: ConstraintLayout
    private lateinit var textPeakTitle: TextView

    override fun bind(holder: HourlyAverageBreakdownEpoxyHolder) {
        root = holder.rootView
        imagePeakIcon = holder.rootView.findViewById(R.id.imagePeakIcon)
        chevron = holder.rootView.findViewById(R.id.chevron)
        textPeakCurrencyPerUnitValue = holder.rootView.findViewById(R.id.textPeakCurrencyPerUnitValue)
        textPeakUsageUnit = holder.rootView.findViewById(R.id.textPeakUsageUnit)
        textPeakUsageCost = holder.rootView.findViewById(R.id.textPeakUsageCost)
        textPeakSummaryTitle = holder.rootView.findViewById(R.id.textPeakSummaryTitle)
        textPeakSummary = holder.rootView.findViewById(R.id.textPeakSummary)
        containerPeakBreakdownSummary = holder.rootView.findViewById(R.id.containerPeakBreakdownSummary)
        textPeakTitle = holder.rootView.findViewById(R.id.textPeakTitle)

        // Each setter reads views assigned just above, so calling them before the lookups would
        // hit uninitialised lateinit fields.
        setClickListener()
        setPeakTitle()
        setPeakIcon()
        setAverageValues()
        setSummaryTitle()
        setSummary()
    }

    /**
     * Chosen from the first bar's rate group: 3 gives the high-peak text, and 4 or any other id
     * gives the off-peak text.
     */
    private fun setSummary() {
        val firstPeakItem = list.first().rateGroupId
        val summary = when (firstPeakItem) {
            3 -> textPeakSummary.context.resources.getString(R.string.tou_high_peak_description)
            4 -> textPeakSummary.context.resources.getString(R.string.tou_off_peak_description)
            else -> textPeakSummary.context.resources.getString(R.string.tou_off_peak_description)
        }
        textPeakSummary.text = summary
    }

    private fun setPeakTitle() {
        textPeakTitle.text = list.first().description
    }

    private fun setSummaryTitle() {
        // Null costs count as 0.0 but still add to the divisor, e.g. costs 1.0, null, 2.0 average
        // to 1.0.
        val avg = list.map { it.cost ?: 0.0 }.sum() / list.size
        val avgKWhCombined = avg.costString(list.map { it.totalUnit ?: 0.0 }.sum() / list.size)
        // For today only the hours elapsed so far are counted
        val duration = if (list.first().startTime.toDateTime().isToday()) {
            if (list.isNotEmpty()) DateTime.now().hourOfDay else ""
        } else {
            list.size
        }

        // duration may be an Int or a String, so it is turned into text first; a past day with 24
        // bars shows "24".
        textPeakSummaryTitle.text = textPeakSummaryTitle.context.getString(R.string.tou_summary_title, duration.toString(), avgKWhCombined)
    }

    /**
     * Uses the same id mapping as setSummary.
     */
    private fun setPeakIcon() {
        val firstPeakItem = list.first().rateGroupId
        // With -1 no icon is shown, also on a reused view.
        if (firstPeakItem != -1) {
            val icon = when (firstPeakItem) {
                3 -> R.drawable.ic_high_tou_rate
                4 -> R.drawable.ic_off_tou_rate
                else -> R.drawable.ic_off_tou_rate
            }
            imagePeakIcon.setImageResource(icon)
        } else {
            imagePeakIcon.setImageDrawable(null)
        }
    }

    private fun setAverageValues() {
        val totalKWh = list.map { it.totalUnit ?: 0.0 }.sum()
        val totalCost = list.map { it.cost ?: 0.0 }.sum()
        // Mean unit cost across the bars, e.g. 10.0 and 12.0 give 11.0, which is formatted and
        // suffixed with ¢/kWh; a -1 group shows no rate.
        val centsPerKWh = if (list.first().rateGroupId == -1) "" else ((list.map { it.unitCost ?: 0.0 }.sum()) / list.size).formatSummedCostNoPrefix() + " ¢/kWh"
        textPeakCurrencyPerUnitValue.text = centsPerKWh
        textPeakUsageUnit.text = totalKWh.formatUsage(suffix = "kWh")
        textPeakUsageCost.text = totalCost.costString(totalKWh)
    }

    /**
     * Both handlers toggle on the container's current visibility, not on a stored flag; the
     * chevron turns to -90 when expanded and 90 when collapsed.
     */
    private fun setClickListener() {
        chevron.setOnClickListener {
            if (containerPeakBreakdownSummary.visibility == View.VISIBLE) {
                onPeakSelectedListener.onCostContainerClicked(-1)
                containerPeakBreakdownSummary.gone()
                it.animate().rotation(90f).start()
            } else {
                onPeakSelectedListener.onCostContainerClicked(list.first().rateGroupId)
                containerPeakBreakdownSummary.visible()
                it.animate().rotation(-90f).start()
            }
        }
        root.setOnClickListener {
            // A row with no rate group never expands and reports -1 on every tap.
            if (list.first().rateGroupId == -1) {
                onPeakSelectedListener.onCostContainerClicked(-1)
            } else if (containerPeakBreakdownSummary.visibility == View.VISIBLE) {
                onPeakSelectedListener.onCostContainerClicked(-1)
                containerPeakBreakdownSummary.gone()
                chevron.animate().rotation(90f).start()
            } else {
                onPeakSelectedListener.onCostContainerClicked(list.first().rateGroupId)
                containerPeakBreakdownSummary.visible()
                chevron.animate().rotation(-90f).start()
            }
        }
    }
}
