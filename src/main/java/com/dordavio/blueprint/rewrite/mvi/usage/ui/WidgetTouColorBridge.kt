package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

// Interim copy of BarChartUtils.kt's CostContainer.getTouColor() for the widgets while
// BarChartUtils.kt is excluded (issue 7): delete this file when BarChartUtils.kt builds.
fun DomainUsage.CostContainer.getTouColor() = rateGroup?.colorCode?.run { "#$this" } ?: "#2C82F9"
