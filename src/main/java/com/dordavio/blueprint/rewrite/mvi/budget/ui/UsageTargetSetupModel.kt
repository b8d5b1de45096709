/*
 * Holds a usage target together with two usage maps keyed by DomainThing: last month's usage and
 * the same month's usage last year. Either map may be null.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

data class UsageTargetSetupModel(
    val usageTarget: UsageTarget,
    val lastMonthUsage: Map<DomainThing, DomainUsage>?,
    val thisMonthLastYearUsage: Map<DomainThing, DomainUsage>?
)
