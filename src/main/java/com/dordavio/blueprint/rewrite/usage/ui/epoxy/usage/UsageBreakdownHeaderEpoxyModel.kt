/*
 * Shows periodValue as the breakdown header's text each time Epoxy binds the model.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R

/**
 * The title above the breakdown rows, naming the period they cover.
 */
@EpoxyModelClass(layout = R.layout.epoxy_item_usage_breakdown_header)
abstract class UsageBreakdownHeaderEpoxyModel : EpoxyModelWithHolder<UsageBreakdownHeaderEpoxyModelHolder>() {

    /**
     * Empty by default, so the header stays blank until a period is set.
     */
    @EpoxyAttribute
    var periodValue: String = ""

    override fun bind(holder: UsageBreakdownHeaderEpoxyModelHolder) {
        holder.textBreakdownPeriod.text = periodValue
    }
}
