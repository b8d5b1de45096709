package com.dordavio.blueprint.rewrite.widgets.upsell

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

abstract class UpSellEpoxyModel : EpoxyModelWithHolder<UpSellEpoxyModelHolder>() {

    /**
     * Both must be assigned before bind, or lateinit access throws.
     */
    lateinit var fuelType: FuelType
    lateinit var onUpSellClickListener: OnUpSellClickListener

    override fun bind(holder: UpSellEpoxyModelHolder) {
        holder.rootView.fuelType = fuelType
        holder.rootView.setOnUpSellClickListener(onUpSellClickListener)
    }

}
