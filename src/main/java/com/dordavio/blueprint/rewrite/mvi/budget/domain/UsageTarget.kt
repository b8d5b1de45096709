/*
 * Holds one fuel's stored monthly target along with its version and change details. budget falls
 * back to targetValue unless a caller passes a scaled value.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.domain

/**
 * A monthly usage target of one fuel (energyAliasId is the fuel type id). budget is the target
 * scaled to the period shown; it is not stored.
 */
data class UsageTarget(
    val energyAliasId: Int,
    val customerId: Int,
    val siteId: Int,
    val isSet: Boolean,
    val version: Int,
    val lastChanged: String,
    val changedBy: Int,
    val targetValue: Double,
    val schemeAliasId: Int,
    val multiplier: Double,
    val budget: Double = targetValue
) {
    companion object {
        /**
         * A placeholder with target and budget of 0.0 and a multiplier of 1.0.
         */
        fun stub(isSet: Boolean) = UsageTarget(0, 0, 0, isSet, 1, "", 1, 0.0, 1, 1.0)
    }
}
