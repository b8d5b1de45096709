package com.dordavio.blueprint.rewrite.mvi.budget.domain

/** A usage or spending target; targetValue is in the fuel's unit, or money in cost mode. */
data class UsageTarget(val targetValue: Double, val isSet: Boolean)
