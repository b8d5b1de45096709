package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

/**
 * One breakdown row: a thing's usage and its share as a fraction (0.25 is a quarter).
 */
data class ThingsUsageBreakDown(
    val usage: DomainUsage,
    val percent: Float
)
