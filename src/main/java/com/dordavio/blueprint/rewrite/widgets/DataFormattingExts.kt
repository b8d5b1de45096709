/*
 * Turns usage and cost numbers into display strings for dial and bar widgets. Usage values get a
 * unit suffix and a number of decimals that depends on their size. Costs get a currency symbol and
 * either whole units or two decimals, and a missing cost is derived from usage through a
 * fuel-specific multiplier. The Bar, DomainUsage and nullable-Double entry points all lead into
 * Double.formatUsage/formatUsageValue for usage and into Double?.costString/formatSpendingValue
 * for cost.
 */
package com.dordavio.blueprint.rewrite.widgets

import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.util.getEnergyToCostMultiplier
import com.dordavio.blueprint.rewrite.usage.getCurrencySymbol
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * The USAGE value to display depending on mode ($ or unit)
 */
fun Bar.formatUsageValue(
    showCost: Boolean = false,
    fuelType: FuelType = FuelType.ELECTRICITY,
    lastIndex: Boolean,
    includeUnit: Boolean = true
): String = value?.let {
    // A null value is shown as "Pending" only at the last index; anywhere earlier it counts as
    // "Missing".
    if (showCost) {
        costString(fuelType)
    } else {
        it.formatUsage(suffix = if (includeUnit) fuelType.unitAbbreviation else null)
    }
} ?: if (lastIndex) {
    "Pending"
} else {
    "Missing"
}

/**
 * In cost mode, format the given cost if it is not null, otherwise convert this usage into cost;
 * outside cost mode, format this usage with its unit
 */
fun Double?.formatUsage(
    showCost: Boolean,
    fuelType: FuelType = FuelType.ELECTRICITY,
    costVal: Double?,
    suffix: String? = null
): String = when {
    !showCost -> this?.formatUsage(suffix = suffix ?: fuelType.unitAbbreviation) ?: ""
    // A supplied cost takes priority, and the 0.0 usage fallback is then never read, because
    // costString only converts usage when its receiver is null.
    costVal != null -> costVal.costString(0.0, fuelType)
    // costVal is null on this branch, so costString converts this usage to spending with the
    // fuel's multiplier.
    this != null -> costVal.costString(this, fuelType)
    else -> ""
}

/**
 * The fraction is scaled to a percent first: 0.456 gives "46", 0.005 gives "<1", and 0.0001 or any
 * negative value gives "0".
 */
fun Float.formatPercent(): String =
    (this * 100).let {
        when {
            it < 1.0 -> when {
                it < .02 -> "0"
                else -> "<1"
            }
            else -> it.roundToInt().toString()
        }
    }

fun Double.formatUsage(prefix: String? = null, suffix: String? = null, isWatts: Boolean = false) =
    "${prefix ?: ""}${formatUsageValue(isWatts)} ${suffix ?: ""}"

/**
 * Worked cases: 1234.6 gives "1,235"; -250.4 gives "-250"; -50.27 gives "-50.3"; 0.5 gives "0.5";
 * 0.96 gives "0.9"; 5.37 gives "5.4". The branch above 0.94 keeps a value that would round up to
 * 1.0 from being shown with the leading "0" prefix.
 */
fun Double.formatUsageValue(isWatts: Boolean = false) = when {
    isWatts -> DecimalFormat("#,###").format(roundToInt())
    this > 100 -> DecimalFormat("#,###").format(roundToInt())
    this < 0 ->
        when {
            this < -100 -> DecimalFormat("#,###").format(roundToInt())
            else -> DecimalFormat("#,##0.0").format(this)
        }
    this < 1 ->
        when {
            this > .94 -> "0.9"
            else -> "0" + DecimalFormat("#,###.0").format(this)
        }
    else -> DecimalFormat("#,###.0").format(this)
}

fun Double.formatSummedCostNoPrefix() = String.format("%.2f", this)

fun DomainUsage.formatUsageValue(
    fuelType: FuelType,
    showCost: Boolean
) = if (showCost) {
    val symbol = getCurrencySymbol()
    costString(fuelType, symbol)
} else {
    "${(totalUnit ?: 0.0).formatUsageValue()} ${fuelType.unitAbbreviation}"
}

fun DomainUsage.costString(
    fuelType: FuelType,
    currencyStr: String = getCurrencySymbol()
) = cost.costString(totalUnit ?: 0.0, fuelType, currencyStr)

fun Bar.costString(
    fuelType: FuelType,
    currencyStr: String = getCurrencySymbol()
) = cost.costString(value ?: 0.0, fuelType, currencyStr)

fun Double?.costString(
    usageFallback: Double,
    fuelType: FuelType = FuelType.ELECTRICITY,
    currencyStr: String = getCurrencySymbol()
): String {
    val currencyMultipliers = getEnergyToCostMultiplier(fuelType)
    val cost = this ?: usageFallback.usageToSpending(currencyMultipliers)
    return "$currencyStr${cost.formatSpendingValue()}"
}

/**
 * Amounts above 10 round to whole units (12.6 gives "13"); 10 and below keep two decimals (3.456
 * gives "3.46").
 */
fun Float.formatSpendingValue() =
    if (this > 10)
        roundToInt().toString()
    else
        String.format("%.2f", this)

fun Double.formatSpendingValue() =
    if (this > 10)
        roundToInt().toString()
    else
        String.format("%.2f", this)

/**
 * The input is a rate in cents per hour. 250 gives "2.50 $/hr", and 45.9 gives "45 ¢/hr" because
 * toInt truncates. Exactly 100 still shows cents unless overrideDollar is set.
 */
fun Double.formatSpendingPerHour(overrideDollar: Boolean = false) = when {
    this > 100 -> "${String.format("%.2f", this / 100)} $/hr"
    overrideDollar -> "${String.format("%.2f", this / 100)} $/hr"
    else -> "${toInt()} ¢/hr"
}
