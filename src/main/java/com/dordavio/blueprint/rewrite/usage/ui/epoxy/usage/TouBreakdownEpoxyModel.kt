/*
 * Hands the whole time-of-use pair to the holder's root view on each bind. The bars come from
 * mapToAveraged24HourData, built from the same cost containers.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar

/**
 * The time-of-use card: the day's 24 hourly averages and the cost containers of its rate groups.
 */
@EpoxyModelClass(layout = R.layout.epoxy_item_tou_breakdown)
abstract class TouBreakdownEpoxyModel : EpoxyModelWithHolder<TouBreakdownEpoxyModelHolder>() {

    /**
     * First holds the hourly bars, second the cost containers whose rate groups colour and key
     * them.
     */
    @EpoxyAttribute
    lateinit var dailyAverageData: Pair<List<HourlyAverageBar>, List<DomainUsage.CostContainer>>

    override fun bind(holder: TouBreakdownEpoxyModelHolder) {
        holder.rootView.updateData(dailyAverageData)
    }
}
