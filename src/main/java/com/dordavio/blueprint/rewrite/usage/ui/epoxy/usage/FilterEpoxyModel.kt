/*
 * Binds one filter chip. Each bind compares the thing's uuid with selectedId, then uses that one
 * flag for the tap action, the icon tint and the card colour. The title and icon come from the
 * thing's associated legacy source when it has one. Epoxy attributes count toward the model's
 * equality, so a new selectedId makes Epoxy rebind the chips.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.tint
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.usage.associatedLegacySource
import com.dordavio.blueprint.rewrite.widgets.dpToPx

/**
 * A thing's chip in the filter carousel. A tap selects the thing, and a tap on the selected chip
 * clears the filter.
 */
@EpoxyModelClass(layout = R.layout.epoxy_item_usage_filter)
abstract class FilterEpoxyModel : EpoxyModelWithHolder<WeatherFilterModelHolder>() {

    @EpoxyAttribute
    lateinit var domainThing: DomainThing
    @EpoxyAttribute
    var selectedId: String? = null
    @EpoxyAttribute
    var onFilterClickListener: OnFilterClickedListener? = null
    /**
     * Matched by name against the thing's type for a selected chip. If the list is empty, every
     * selected chip gets the fab colour.
     */
    @EpoxyAttribute
    var thingTypes: List<DomainThingType> = emptyList()

    override fun bind(holder: WeatherFilterModelHolder) {
        val selected = domainThing.uuid == selectedId
        holder.rootView.setOnClickListener {
            // The tap uses the flag captured at bind, so the chip must be rebound whenever
            // selectedId changes.
            onFilterClickListener?.onFilterSelected(if (selected) null else domainThing)
        }

        holder.rootView.findViewById<View>(com.dordavio.aepohio.R.id.divider).gone()
        val legacySource = domainThing.associatedLegacySource()
        // Uses the thing's own name when there is no legacy source or the source's name is null.
        holder.rootView.findViewById<TextView>(R.id.textUsageFilterTitle).text = legacySource?.name ?: domainThing.name

        val icon = holder.rootView.findViewById<ImageView>(R.id.iconUsage)
        icon.setImageResource(legacySource?.getDeviceIcon(holder.rootView.context) ?: R.drawable.ic_devices_plug)
        icon.tint(if (selected) R.color.filter_selected else R.color.filter_unselected)

        // A selected chip takes its thing type's color, or the fab color for an unknown type.
        val card = holder.rootView.findViewById<CardView>(R.id.cvUsageFilterBackground)
        card.radius = dpToPx(48f)
        card.setCardBackgroundColor(
            when {
                // Color.parseColor throws on a defaultColor it cannot parse.
                !selected -> holder.rootView.context.getColor(android.R.color.white)
                else -> thingTypes.find { it.name == domainThing.type }?.let { Color.parseColor(it.defaultColor) }
                    ?: holder.rootView.context.getColor(R.color.fab)
            }
        )
    }
}
