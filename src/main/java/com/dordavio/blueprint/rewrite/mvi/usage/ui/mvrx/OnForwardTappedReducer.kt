/*
 * Moves the usage screen one step forward at the current period granularity and marks the state as
 * navigated. For day, week and month the period request advances by one unit, and the bar-graph
 * request also advances only when ForwardTappedCheck accepts the new period against the old
 * bar-graph request. For billing periods both requests are rebuilt from the billingCyclePeriods
 * list, and the new bar-graph request is kept only if ForwardTappedCheck accepts it.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants

object OnForwardTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(tapped: UsageScreenState): UsageScreenState {
        // Forward marks navigation, so a later update keeps the chosen period.
        val state = tapped.copy(hasNavigated = true)
        // Without loaded requests, and for an unknown granularity, the original tapped state comes
        // back, so hasNavigated is not set.
        return state.currentRequests()?.let {
            val currentPeriodGranularity = it.periodRequest.interval.granularity
            if (currentPeriodGranularity == GranularityTypeConstants.DAY.key) {
                val start = it.periodRequest.forwardByDay()
                if (ForwardTappedCheck(start, it.barGraphRequest)) {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest.forwardByDay())))
                } else {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest)))
                }
            } else if (currentPeriodGranularity == GranularityTypeConstants.WEEK.key) {
                val start = it.periodRequest.forwardByWeek()
                if (ForwardTappedCheck(start, it.barGraphRequest)) {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest.forwardByWeek())))
                } else {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest)))
                }
            } else if (currentPeriodGranularity == GranularityTypeConstants.MONTH.key) {
                val start = it.periodRequest.forwardByMonth()
                if (ForwardTappedCheck(start, it.barGraphRequest)) {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest.forwardByMonth())))
                } else {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest)))
                }
            } else if (currentPeriodGranularity == GranularityTypeConstants.BILLING_PERIOD.key) {

                // The !! throws unless billing cycles have loaded; matching below relies on
                // cycle.start equalling the request's startDate exactly.
                val billingCyclePeriods: List<BillingCycle> = state.billingCyclePeriods.invoke()!!

                // Next cycle after the current one, staying on the last cycle at the end of the list
                val indexOfMain = billingCyclePeriods.indexOfFirst { cycle ->
                    cycle.start == it.periodRequest.startDate
                } + 1

                // Example with three cycles: current at index 0 gives indexOfMain 1 and cycle 1;
                // current at index 2 gives 3, so cycle 2 is kept; no match gives -1 + 1 = 0, the
                // first cycle.
                val newMain: BillingCycle = if (indexOfMain >= billingCyclePeriods.size) {
                    billingCyclePeriods[indexOfMain - 1]
                } else {
                    billingCyclePeriods[indexOfMain]
                }
                val start = it.periodRequest.withBillCycle(newMain)

                // At the end of the list the target stays on the last cycle; otherwise it is the
                // cycle after the one the bar-graph request starts on, or the first cycle when
                // none matches.
                val indexOfTarget = if (indexOfMain < billingCyclePeriods.size) {
                    billingCyclePeriods.indexOfFirst { cycle ->
                        cycle.start == it.barGraphRequest.startDate
                    } + 1
                } else {
                    billingCyclePeriods.size - 1
                }

                val target = billingCyclePeriods[indexOfTarget]
                val end = it.barGraphRequest.forwardByBillCycle(target, newMain)
                if (ForwardTappedCheck(end, it.barGraphRequest)) {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = end)))
                } else {
                    state.copy(currentRequests = Success(it.copy(periodRequest = start, barGraphRequest = it.barGraphRequest)))
                }
            } else {
                tapped
            }
        } ?: tapped
    }
}
