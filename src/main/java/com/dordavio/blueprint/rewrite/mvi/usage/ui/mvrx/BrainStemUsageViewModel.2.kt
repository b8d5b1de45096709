package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.endOfDay
import com.dordavio.blueprint.rewrite.core.endOfMonth
import com.dordavio.blueprint.rewrite.core.endOfWeek
import com.dordavio.blueprint.rewrite.core.startOfMonth
import com.dordavio.blueprint.rewrite.core.startOfWeek
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping
import org.joda.time.DateTime

const val alwaysOnFilter = "always on"
const val centralAcFilter = "central ac"
const val centralFurnaceFilter = "central furnace"
const val clampsFilter = "clamp"
const val fridgeFilter = "fridge"
const val hvacFilter = "hvac"
const val plugsFilter = "plug"

/**
 * Minutes to wait before the next consumption request is made
 */
private const val updateIntervalInMinutes = 2

private const val numDaysInBarGraph = 8
private const val numWeeksInBarGraph = 4
private const val numMonthsInBarGraph = 13

/**
 * Built once, when this file's top-level properties are first initialized, so every DateTime.now()
 * range below stays fixed to that moment.
 */
private val defaultWeekPeriodRequest =
    defaultDayPeriodRequest().copy(
        startDate = DateTime.now().startOfWeek().toUsageDateFormat(),
        endDate = DateTime.now().endOfWeek().toUsageDateFormat(),
        interval = IntervalConstants.week
    )

val defaultMonthPeriodRequest =
    defaultDayPeriodRequest().copy(
        startDate = DateTime.now().startOfMonth().toUsageDateFormat(),
        endDate = DateTime.now().endOfMonth().toUsageDateFormat(),
        interval = IntervalConstants.month
    )

/**
 * Only the interval changes; the dates stay those of the default day range.
 */
private var defaultBillPeriodRequest = defaultDayPeriodRequest().copy(interval = IntervalConstants.bill)

/**
 * With 8 days, the range starts at 00:00 seven days back and ends at the end of today, e.g. the
 * 3rd through the 10th, eight bars inclusive.
 */
private val defaultDayBarGraphRequest = BrainStemUsageRequest(
    customerId = DordavioApp.currentCustomerId,
    accountNumber = DordavioApp.siteId,
    brainStemId = PowerCore.apiClient().serviceNetworkId,
    interval = IntervalConstants.day,
    endDate = DateTime.now().endOfDay().toUsageDateFormat(),
    startDate = DateTime.now()
            .minusDays(numDaysInBarGraph - 1)
            .withTimeAtStartOfDay()
            .toUsageDateFormat(),
    dryRun = true
)

/**
 * With 4 weeks, the range runs from the start of the week three weeks back to the end of the
 * current week.
 */
private val defaultWeekBarGraphRequest =
    defaultDayBarGraphRequest.copy(
        startDate = DateTime.now().minusWeeks(numWeeksInBarGraph - 1)
                .startOfWeek().toUsageDateFormat(),
        endDate = DateTime.now().endOfWeek().toUsageDateFormat(),
        interval = IntervalConstants.week
    )

/**
 * With 13 months, minusMonths(12) makes the range include the same month last year as well as the
 * current month.
 */
private val defaultMonthBarGraphRequest =
    defaultDayBarGraphRequest.copy(
        startDate = DateTime.now().minusMonths(numMonthsInBarGraph - 1)
                .startOfMonth().toUsageDateFormat(),
        endDate = DateTime.now().endOfMonth().toUsageDateFormat(),
        interval = IntervalConstants.month
    )

private var defaultBillBarGraphRequest = defaultDayBarGraphRequest.copy(interval = IntervalConstants.bill)

/**
 * A function, so each call reads the customer, site, network id and AppState start time anew; the
 * vals built from it keep the values from their first build.
 */
private fun defaultDayPeriodRequest() = BrainStemUsageRequest(
    customerId = DordavioApp.currentCustomerId,
    accountNumber = DordavioApp.siteId,
    brainStemId = PowerCore.apiClient().serviceNetworkId,
    interval = IntervalConstants.day,
    startDate = AppState.defaultDailyRequestStartTime.toUsageDateFormat(),
    endDate = AppState.defaultDailyRequestStartTime.endOfDay().toUsageDateFormat(),
    usageType = defaultMeterGrouping(),
    dryRun = true
)

// Utility Functions

fun BrainStemUsageRequest.forwardByDay() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusDays(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusDays(1).endOfDay().toUsageDateFormat()
        )

fun BrainStemUsageRequest.forwardByWeek() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusWeeks(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusWeeks(1).toUsageDateFormat()
        )

/**
 * Joda clamps to the last valid day, e.g. Jan 31 plus one month gives the end of February.
 */
fun BrainStemUsageRequest.forwardByMonth() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusMonths(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusMonths(1).toUsageDateFormat()
        )

/**
 * The current dates are ignored; start comes from the first cycle and end from the second, so one
 * range can span several cycles.
 */
fun BrainStemUsageRequest.forwardByBillCycle(
        startBillingCycle: BillingCycle,
        endBillingCycle: BillingCycle
) =
    this.copy(
            startDate = startBillingCycle.start,
            endDate = endBillingCycle.end
    )

/**
 * The end is snapped back to the end of its day after the shift, while start keeps its own time of
 * day.
 */
fun BrainStemUsageRequest.backwardByDay() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusDays(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusDays(1).endOfDay().toUsageDateFormat()
        )

fun BrainStemUsageRequest.backwardByWeek() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusWeeks(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusWeeks(1).toUsageDateFormat()
        )

fun BrainStemUsageRequest.backwardByMonth() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusMonths(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusMonths(1).toUsageDateFormat()
        )

fun BrainStemUsageRequest.backwardByBillCycle(
        startBillingCycle: BillingCycle,
        endBillingCycle: BillingCycle
) =
        this.copy(
                startDate = startBillingCycle.start,
                endDate = endBillingCycle.end
        )

fun BrainStemUsageRequest.withBillCycle(newBillCycle: BillingCycle) =
        this.copy(
                startDate = newBillCycle.start,
                endDate = newBillCycle.end
        )

/**
 * Strictly before, so a start equal to the limit is allowed.
 */
fun BrainStemUsageRequest.startTimeTooFarBack(earliestDateTimeAllowed: DateTime) =
        this.startDate.toDateTime()
                .isBefore(earliestDateTimeAllowed)
