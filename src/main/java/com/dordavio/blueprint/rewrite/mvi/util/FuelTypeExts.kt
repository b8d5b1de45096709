/*
 * Maps each FuelType to its cost multiplier, bar colours and dialog message, and to the stored
 * flag that records the unit-to-cost message as seen. Every function is an exhaustive when over
 * the two fuels, so a new FuelType entry fails compilation until each one handles it.
 */
package com.dordavio.blueprint.rewrite.mvi.util

import android.content.Context
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.usage.ccfToDollars
import com.dordavio.blueprint.rewrite.usage.kWhToDollars

/** Money per unit of the fuel. */
fun getEnergyToCostMultiplier(fuelType: FuelType): Float = when (fuelType) {
    FuelType.ELECTRICITY -> kWhToDollars()
    FuelType.GAS -> ccfToDollars()
}

/** Top and bottom gradient colours of the fuel's bars. */
fun FuelType.getChartBarColor(context: Context): Pair<Int, Int> = when (this) {
    FuelType.ELECTRICITY -> context.getColor(R.color.underBudgetElectricityTopGradient) to
            context.getColor(R.color.underBudgetElectricityBottomGradient)
    FuelType.GAS -> context.getColor(R.color.gasTopGradient) to context.getColor(R.color.gasBottomGradient)
}

/** Whether the unit-to-cost message of the fuel was shown. */
fun FuelType.getCostMessageShown(context: Context): Boolean = when (this) {
    // A new NonVolatileSharedPreferences is created on each call, and each fuel reads and stores
    // through its own getter and store methods.
    FuelType.ELECTRICITY -> NonVolatileSharedPreferences().getKwHToCostMessageShown(context)
    FuelType.GAS -> NonVolatileSharedPreferences().getCCFtoCostMessageShown(context)
}

fun FuelType.storeCostMessageSeen(context: Context) = when (this) {
    FuelType.ELECTRICITY -> NonVolatileSharedPreferences().storeKwHToCostMessageShown(context)
    FuelType.GAS -> NonVolatileSharedPreferences().storeCCFtoCostMessageShown(context)
}

/** What switching from the fuel's unit to cost shows. */
fun FuelType.unitToCostDialogMessage(context: Context): String = context.getString(when (this) {
    // Picks the string resource per fuel, then makes one getString call.
    FuelType.ELECTRICITY -> R.string.unit_to_cost_message_electricity
    FuelType.GAS -> R.string.unit_to_cost_message_gas
})
