package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.usage.calculateBudgetForPeriod
import com.dordavio.blueprint.rewrite.usage.convertSpendingValueToUsageValue
import com.dordavio.blueprint.rewrite.widgets.costString
import com.dordavio.blueprint.rewrite.widgets.formatUsage
import com.dordavio.blueprint.rewrite.widgets.formatUsageValue

/**
 * The usage target row: the period's usage against the target's share for the period, or an
 * invitation to set one. A tap on the row opens the target settings through the listener.
 */
@EpoxyModelClass(layout = R.layout.epoxy_item_usage_target)
abstract class UsageTargetEpoxyModel : EpoxyModelWithHolder<UsageTargetEpoxyModelHolder>() {

    interface OnBudgetClickListener {
        fun onBudgetClicked()
    }

    @EpoxyAttribute
    var fuelType: FuelType = FuelType.ELECTRICITY
    @EpoxyAttribute
    lateinit var uiUsageTarget: UIUsageTarget
    @EpoxyAttribute
    var showCost = false
    @EpoxyAttribute
    var onBudgetClickListener: OnBudgetClickListener? = null

    override fun bind(holder: UsageTargetEpoxyModelHolder) {
        holder.textUsageTargetValue.setOnClickListener { onBudgetClickListener?.onBudgetClicked() }

        val target = uiUsageTarget.usageTarget?.takeIf { it.isSet }?.let {
            // The target is a spending value for a month; usage mode shows it in the fuel's unit.
            calculateBudgetForPeriod(
                if (showCost) it.targetValue else it.targetValue.convertSpendingValueToUsageValue(fuelType),
                uiUsageTarget.usageRequest.interval.granularity
            )
        }
        holder.textUsageTargetValue.text = if (target == null) {
            holder.textUsageTargetValue.context.getString(R.string.usage_target_not_set)
        } else {
            val used = uiUsageTarget.wholeHomeUsage?.formatUsageValue(fuelType, showCost) ?: ""
            val targetText = if (showCost) target.costString(target, fuelType) else target.formatUsage(suffix = fuelType.unitAbbreviation)
            "$used / $targetText"
        }
    }
}
