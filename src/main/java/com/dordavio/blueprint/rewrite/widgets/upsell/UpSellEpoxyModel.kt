/*
 * An Epoxy model that binds the upsell card by setting fuelType first, which rebuilds the card's
 * title and pager, and then the click listener. Both attributes are lateinit and must be set
 * before bind.
 */
package com.dordavio.blueprint.rewrite.widgets.upsell

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

@EpoxyModelClass(layout = R.layout.epoxy_item_up_sell)
abstract class UpSellEpoxyModel : EpoxyModelWithHolder<UpSellEpoxyModelHolder>() {

    @EpoxyAttribute
    lateinit var fuelType: FuelType
    @EpoxyAttribute
    lateinit var onUpSellClickListener: OnUpSellClickListener

    override fun bind(holder: UpSellEpoxyModelHolder) {
        holder.rootView.fuelType = fuelType
        holder.rootView.setOnUpSellClickListener(onUpSellClickListener)
    }

}
