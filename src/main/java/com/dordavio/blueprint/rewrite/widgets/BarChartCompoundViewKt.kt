@file:JvmName("BarChartCompoundViewKt")

package com.dordavio.blueprint.rewrite.widgets

/**
 * Label prefixes; callers add a space before the value.
 */
const val GAS_AMR_SYNC_PREFIX = "Syncing "

const val estimatePrefix = "Estimate: "

const val overBudgetPrefix = "Over Budget: "
