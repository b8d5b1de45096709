/*
 * Bundles what a usage bottom sheet needs: whole-home usage, the thing types, a per-thing usage
 * breakdown, and an optional estimate, usage target and year-over-year comparison.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.UIYearOverYearComparison

/**
 * Consumers must handle null estimate, usageTarget and yoy; showCost is false unless a caller sets
 * it.
 */
data class BrainStemBottomSheetData(
    val wholeHomeUsage: DomainUsage,
    val estimate: Double?,
    val usageTarget: UsageTarget?,
    val thingTypes: List<DomainThingType>,
    val breakdown: Map<DomainThing, DomainUsage>,
    val yoy: UIYearOverYearComparison?,
    val showCost: Boolean = false
)
