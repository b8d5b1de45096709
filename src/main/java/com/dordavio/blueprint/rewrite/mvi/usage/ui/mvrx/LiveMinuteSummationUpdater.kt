/*
 * Reduces the screen state for one live minute event. It acts only when the usage screen, the
 * current requests and the minute summation data are all Success. Otherwise, it returns an
 * unchanged copy.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.LiveMinuteSummationEvent

// Replaces the dial entry for the event's minute when today's period is shown
internal class LiveMinuteSummationUpdater constructor(
    private val liveMinuteSummationEvent: LiveMinuteSummationEvent
) : (UsageScreenState) -> UsageScreenState {
    override fun invoke(current: UsageScreenState): UsageScreenState {
        return if (current.usageScreen is Success && current.currentRequests is Success && current.minuteSummationData is Success) {
            if ((current.currentRequests.invoke()!!.periodRequest.startDate)
                    .toDateTime()
                    .isToday()
            ) {
                // The event's start minute of the day is the list index, e.g. 13:45 gives 825; a
                // shorter dial list makes the assignment throw IndexOutOfBoundsException.
                val index = liveMinuteSummationEvent.usage.startTime.toDateTime().minuteOfDay
                val usages = current.minuteSummationData.invoke()!!.dialData.toMutableList()
                usages[index] = liveMinuteSummationEvent.usage
                // The new list sits in a copied summation and a new Success, so the previous
                // state's list is left as it was.
                current.copy(minuteSummationData = Success(current.minuteSummationData.invoke()!!.copy(dialData = usages)))
            } else {
                current.copy()
            }
        } else {
            current.copy()
        }
    }
}
