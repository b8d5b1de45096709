/*
 * Pushes the year-over-year comparison data, the cost toggle and the fuel type straight into the
 * holder's ComparisonBarView on bind.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

@EpoxyModelClass(layout = R.layout.epoxy_item_year_over_year_comparison)
abstract class YearOverYearComparisonEpoxyModel: EpoxyModelWithHolder<YearOverYearComparisonModelHolder>() {

    /**
     * This must be assigned before bind, or reading it throws
     * UninitializedPropertyAccessException; fuelType follows the same rule.
     */
    @EpoxyAttribute lateinit var uiYearOverYearComparison: UIYearOverYearComparison
    @EpoxyAttribute var showCost = false
    @EpoxyAttribute lateinit var fuelType: FuelType

    override fun bind(holder: YearOverYearComparisonModelHolder) {
        holder.root.setData(uiYearOverYearComparison, showCost, fuelType)
    }
}
