/*
 * Epoxy model that binds one BarChartLabel into a key row: the colour tints the swatch image and
 * the text fills the value TextView. barChartLabel is lateinit, so Epoxy must set it before bind
 * runs.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R

@EpoxyModelClass(layout = R.layout.epoxy_item_bar_chart_label)
abstract class BarChartLabelEpoxy : EpoxyModelWithHolder<BarChartLabelEpoxyModelHolder>() {

    @EpoxyAttribute
    lateinit var barChartLabel: BarChartLabel

    override fun bind(holder: BarChartLabelEpoxyModelHolder) {
        holder.rootView.findViewById<ImageView>(R.id.imageLabelColor).apply {
            // SRC_IN keeps the icon's shape but paints its pixels in the label colour.
            setColorFilter(barChartLabel.color, PorterDuff.Mode.SRC_IN)
        }

        holder.rootView.findViewById<TextView>(R.id.textLabelValue).apply {
            text = barChartLabel.label
        }
    }
}
