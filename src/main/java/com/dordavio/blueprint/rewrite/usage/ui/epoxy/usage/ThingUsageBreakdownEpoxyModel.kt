/*
 * Binds one thing's share of usage into a breakdown row, drawing on attributes the controller sets
 * before each bind, with thingBreakdown being lateinit and so required. bind picks the row
 * background and divider from its position, a title and an icon from a matching legacy source, and
 * a colour from the matching entry in thingTypes. It also fills a single-segment bar with the
 * thing's percentage. The unit and fillBars fields are rewritten on every bind, so values put
 * there from outside do not survive it.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.graphics.Color
import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.usage.associatedLegacySource
import com.dordavio.blueprint.rewrite.widgets.BudgetProgressBar
import com.dordavio.blueprint.rewrite.widgets.formatPercent
import com.dordavio.blueprint.rewrite.widgets.formatUsage
import java.util.Locale

@EpoxyModelClass(layout = R.layout.epoxy_item_thing_usage_breakdown)
abstract class ThingUsageBreakdownEpoxyModel : EpoxyModelWithHolder<ThingUsageBreakdownEpoxyModelHolder>() {

    companion object {
        const val UNIT_CURRENCY = 1
        const val UNIT_FUEL = 2
    }

    @EpoxyAttribute
    var bottom: Boolean = false
    @EpoxyAttribute
    var showCost = false
    @EpoxyAttribute
    lateinit var thingBreakdown: ThingsUsageBreakDown
    @EpoxyAttribute
    var fuelType: FuelType = FuelType.ELECTRICITY
    @EpoxyAttribute
    var thingTypes: List<DomainThingType> = emptyList()

    /**
     * Derived from showCost at each bind, so setting it directly has no lasting effect.
     */
    var unit: Int = UNIT_FUEL

    /**
     * Reused across binds and cleared first each time, so the bar only ever receives one fill.
     */
    private val fillBars = mutableListOf<BudgetProgressBar.Fill>()

    override fun bind(holder: ThingUsageBreakdownEpoxyModelHolder) {
        // A stored flag for negative daily data hides the percentage text for every row.
        if (NonVolatileSharedPreferences().getAnyNegativeDailyData(holder.root.context)) {
            holder.textUsagePercentage.gone()
        } else {
            holder.textUsagePercentage.visible()
        }
        unit = if (showCost) UNIT_CURRENCY else UNIT_FUEL

        // The last row gets the bottom background, and INVISIBLE keeps the divider's space while
        // hiding it.
        if (bottom) {
            holder.root.background =
                holder.root.context.getDrawable(R.drawable.background_usage_breakdown_bottom)
            holder.viewDivider.visibility = View.INVISIBLE
        } else {
            holder.root.background =
                holder.root.context.getDrawable(R.drawable.background_usage_breakdown_middle)
            holder.viewDivider.visibility = View.VISIBLE
        }

        val associatedLegacySource = thingBreakdown.usage.thing.associatedLegacySource()

        // Falls back to the thing's own name when it has no legacy source.
        holder.textUsageTitle.text = associatedLegacySource?.name
                ?: thingBreakdown.usage.thing.name
        // When totalUnit is null the text is set to null.
        holder.textUsageValue.text = thingBreakdown.usage.totalUnit?.let{ it.formatUsage(showCost, costVal = thingBreakdown.usage.cost) }
        // Percent is compared as a fraction: 0.4 shows formatted text with a trailing "%", while
        // 1.2 leaves the text blank.
        holder.textUsagePercentage.text =
            if (thingBreakdown.percent <= 1) thingBreakdown.percent.formatPercent() + "%" else ""

        holder.barUsage.cornerRadiusDivider = 4

        // Matches on the type's name against the thing's type string, so no match yields null.
        val thingType = thingTypes.find { it.name == thingBreakdown.usage.thing.type }

        // Color.parseColor throws on a colour string it cannot parse, and a missing type uses
        // budgetColor.
        val thingColor = thingType?.let {
            Color.parseColor(it.defaultColor)
        } ?: run {
            holder.textUsageTitle.context.resources.getColor(R.color.budgetColor, null)
        }

        fillBars.clear()
        fillBars.add(BudgetProgressBar.Fill(thingColor, thingBreakdown.percent, false))
        holder.barUsage.data = fillBars
        holder.barUsage.animateTop(1f)

        // Type names are lowercased before comparing, so "Central AC" becomes "central ac" and
        // gets that icon; other types use the legacy source's icon or else the plug.
        val typeIcon = when {
            thingType?.name?.lowercase(Locale.getDefault()) == "always on" -> R.drawable.ic_device_always_on
            thingType?.name?.lowercase(Locale.getDefault()) == "central ac" -> R.drawable.ic_device_central_ac
            thingType?.name?.lowercase(Locale.getDefault()) == "central furnace" -> R.drawable.ic_device_central_furnace
            else ->
                associatedLegacySource?.getDeviceIcon(holder.root.context) ?: R.drawable.ic_devices_plug

        }

        holder.iconUsage.setImageResource(typeIcon)

    }
}
