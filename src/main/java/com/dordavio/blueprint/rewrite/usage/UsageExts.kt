/*
 * Extension helpers convert between energy usage and currency, scale values against a maximum,
 * split a budget into per-period shares, and extrapolate partial usage to a whole day, week or
 * month. Cost rates come from the AppState service network, with fixed fallbacks when it has none.
 * Budget shares and estimates depend on the current clock.
 */
package com.dordavio.blueprint.rewrite.usage

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.mqttdevices.device.Device
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.totalWeeksInMonth
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.UsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.util.getEnergyToCostMultiplier
import com.dordavio.blueprint.rewrite.usage.domain.ReportType

import java.text.DecimalFormatSymbols

import kotlin.math.roundToInt

import org.joda.time.DateTime

/**
 * Returns defValue when maxVal is null or zero, which avoids a division by zero; for example, 5.0
 * scaled to 20.0 gives 0.25.
 */
fun Double.scaleToMaxVal(maxVal: Double?, defValue: Double): Double = if(maxVal == null || maxVal == 0.0) defValue else this / maxVal

fun Double.convertSpendingValueToUsageValue(fuelType: FuelType): Double = this / getEnergyToCostMultiplier(fuelType)

/**
 * Divides by the fuel's multiplier and then rounds to the nearest integer.
 */
fun Int.convertSpendingValueToUsageValue(fuelType: FuelType): Int = (this / getEnergyToCostMultiplier(fuelType)).roundToInt()

fun Float.convertSpendingValueToUsageValue(usageMultiplier: Float): String = (this / usageMultiplier).roundToInt().toString()

const val WATT_MINUTES_IN_KILOWATT_HOUR: Double = 60_000.0

fun Double.usageToSpending(spendingMultiplier: Float = kWhToDollars()): Double = this * spendingMultiplier

fun Double.roundedUsageToSpending(comparatorMultiplier: Float = 1f): String = (this * kWhToDollars() * comparatorMultiplier).roundToInt().toString()

fun Double.relativeToSpendingScale(maxVal: Int): Float = (this / maxVal).toFloat()

/**
 * Uses 0.15 when the service network gives no per-kWh estimate.
 */
fun kWhToDollars(): Float = AppState.getServiceNetwork().estimatedCostPerKwh?.toFloat() ?: 0.15f

fun ccfToDollars(): Float = AppState.getServiceNetwork().estimatedCostPerCf?.toFloat() ?: 0.02f

fun getCurrencySymbol(): String {
    return DecimalFormatSymbols.getInstance().currencySymbol
}

fun calculateBudgetForPeriod(budget: Double?, request: UsageRequest) : Double? {
    return when(request.reportType) {
        // Divides the monthly budget by the number of days in the current month; for example, 300
        // in a 30-day month gives 10.
        ReportType.BY_DAY -> budget?.div(DateTime.now().dayOfMonth().maximumValue)
        ReportType.BY_WEEK -> budget?.div(DateTime.now().totalWeeksInMonth())
        ReportType.BY_MONTH, ReportType.BY_BILL_CYCLE -> budget
        // Minute reports get the same daily share as day reports.
        ReportType.BY_MINUTE -> budget?.div(DateTime.now().dayOfMonth().maximumValue)
        else -> null
    }
}

/**
 * Mirrors the ReportType overload but takes granularity keys; any unmatched key gives null.
 */
fun calculateBudgetForPeriod(budget: Double?, granularity: String) : Double? {
    return when {
        granularity == GranularityTypeConstants.DAY.key || granularity == GranularityTypeConstants.MINUTE.key -> budget?.div(DateTime.now().dayOfMonth().maximumValue)
        granularity == GranularityTypeConstants.WEEK.key -> budget?.div(DateTime.now().totalWeeksInMonth())
        granularity == GranularityTypeConstants.MONTH.key || granularity == GranularityTypeConstants.BILLING_PERIOD.key || granularity == GranularityTypeConstants.INTERVAL.key -> budget
        else -> null
    }
}

// Extrapolates the usage so far to the whole day, week or month.
fun DomainUsage.calculateEstimate(interval: Interval, showCost: Boolean) : Double? {
    if(interval == IntervalConstants.day) {
        val hoursElapsed = DateTime.now().hourOfDay.coerceAtLeast(1)
        // When cost is null, it is derived from totalUnit at kWhToDollars. Hours are at least 1,
        // so midnight cannot divide by zero; for example, 6 kWh at 15:00 gives 6/15*24 = 9.6.
        return (if(showCost) (this.cost ?: (this.totalUnit ?: 0.0).usageToSpending()) / hoursElapsed else (this.totalUnit ?: 0.0) / hoursElapsed) * 24
    } else if (interval == IntervalConstants.week) {
        // Joda counts Monday as day 1, so Wednesday at 10:00 gives 3*24 - (24-10) = 58 hours
        // elapsed in the week.
        val hoursElapsed = ((DateTime.now().dayOfWeek * 24) - (24 - DateTime.now().hourOfDay)).coerceAtLeast(1)
        return (if(showCost) (this.cost ?: (this.totalUnit ?: 0.0).usageToSpending()) / hoursElapsed else (this.totalUnit ?: 0.0) / hoursElapsed) * 168
    } else if(interval == IntervalConstants.month) {
        // Month length comes from the usage start time, while elapsed hours come from the current
        // date.
        val days = this.startTime.toDateTime().dayOfMonth().maximumValue.toDouble()
        val hoursElapsed = ((DateTime.now().dayOfMonth * 24) - (24 - DateTime.now().hourOfDay)).coerceAtLeast(1)
        return (if(showCost) (this.cost ?: (this.totalUnit ?: 0.0).usageToSpending()) / hoursElapsed else (this.totalUnit ?: 0.0) / hoursElapsed) * (days * 24)
    }
    // Any other interval yields 0.0 rather than null.
    return 0.0
}

fun DomainThing.associatedLegacySource(): Device? {
    // Matches a device whose uuid string equals the current source association; gives null when
    // there is no site or no match.
    return DordavioApp.site?.devices?.firstOrNull { it.uuid.toString() == this.currentSourceAssociation() }
}
