package com.dordavio.blueprint.rewrite.mvi.util

import android.content.Context
import com.dordavio.blueprint.R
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
