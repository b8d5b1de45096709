package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

/**
 * The usage target row's data: the target (null when not loaded), the period it is shown for and
 * the whole home's usage in that period.
 */
data class UIUsageTarget(
    val usageTarget: UsageTarget?,
    val usageRequest: BrainStemUsageRequest,
    val fuelType: FuelType,
    val wholeHomeUsage: DomainUsage?
)
