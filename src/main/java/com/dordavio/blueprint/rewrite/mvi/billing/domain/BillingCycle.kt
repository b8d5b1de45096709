/*
 * Bill periods, singly and as one year's list of cycles.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.domain

/** One bill period, in usage date format. */
data class BillingCycle(val start: String, val end: String)

data class BillingCycleYear(val cycles: List<BillingCycle>)
