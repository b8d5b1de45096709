/*
 * Pairs current usage with the same month last year, null when that is missing.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

data class UIYearOverYearComparison(
    val currentUsage: DomainUsage,
    val thisMonthLastYearUsage: DomainUsage?
)
