package com.dordavio.blueprint.rewrite.widgets

import com.airbnb.epoxy.TypedEpoxyController

/** The bar chart's key: one coloured dot and label per entry. */
class BarChartKeyController : TypedEpoxyController<List<BarChartLabel>>() {
    override fun buildModels(data: List<BarChartLabel>) {
        data.forEach {
            BarChartLabelEpoxy_()
                .id(it.label)
                .barChartLabel(it)
                .addTo(this)
        }
    }
}
