/*
 * Renders a clickable "Weather" filter chip in an Epoxy list. On each bind it sets the title, icon
 * and card corner radius, and shows the divider. It then colors the icon and card from
 * weatherEnabled. A tap records a stat event first and then forwards to the optional listener.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.tint
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.widgets.dpToPx
import com.dordavio.blueprint.stats.StatTracker

@EpoxyModelClass(layout = R.layout.epoxy_item_usage_filter)
abstract class WeatherFilterEpoxyModel: EpoxyModelWithHolder<WeatherFilterModelHolder>() {

    /**
     * A null listener still lets the tap be tracked; only the callback is skipped.
     */
    @EpoxyAttribute var onFilterClickListener: OnFilterClickedListener? = null
    @EpoxyAttribute var weatherEnabled = false

    override fun bind(holder: WeatherFilterModelHolder) {
        holder.rootView.setOnClickListener {
            StatTracker.track("ElectricityUsage", "dissag_weather")
            onFilterClickListener?.onWeatherClicked()
        }

        // The divider id comes from the com.dordavio.aepohio R class, not the blueprint R used for
        // the other views.
        holder.rootView.findViewById<View>(com.dordavio.aepohio.R.id.divider).visible()

        holder.rootView.findViewById<TextView>(R.id.textUsageFilterTitle).text = "Weather"

        // The 48 dp radius is converted to pixels so the corner size matches across screen
        // densities.
        holder.rootView.findViewById<CardView>(R.id.cvUsageFilterBackground)
                .radius = dpToPx(48f)

        holder.rootView.findViewById<ImageView>(R.id.iconUsage)
                .setImageResource(R.drawable.ic_weather)

        // Both branches set the icon tint and the card background, so a recycled holder never
        // keeps the colors of the item it showed before.
        if (weatherEnabled) {

            //tint the icon color
            holder.rootView.findViewById<ImageView>(R.id.iconUsage)
                    .tint(R.color.filter_selected)

            //set the background to fab
            holder.rootView.findViewById<CardView>(R.id.cvUsageFilterBackground)
                    .setCardBackgroundColor(holder.rootView.context.getColor(R.color.fab))

        } else {

            //tint the icon color
            holder.rootView.findViewById<ImageView>(R.id.iconUsage)
                    .tint(R.color.filter_unselected)

            //set the background to white
            holder.rootView.findViewById<CardView>(R.id.cvUsageFilterBackground)
                    .setCardBackgroundColor(holder.rootView.context.getColor(android.R.color.white))
        }
    }
}
