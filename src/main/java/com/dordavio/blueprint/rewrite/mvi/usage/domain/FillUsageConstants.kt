/*
 * Holds default usage requests at day, week and month intervals over roughly two years of history.
 * The week and month requests are copies of the day request, so they share its other fields.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.endOfMonth
import com.dordavio.blueprint.rewrite.core.endOfWeek
import com.dordavio.blueprint.rewrite.core.startOfMonth
import com.dordavio.blueprint.rewrite.core.startOfWeek
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping
import org.joda.time.DateTime

/**
 * Object properties are set once, on first access to the object, so every DateTime.now() here and
 * the serviceNetworkId are read at that moment and not again on later uses.
 */
object FillUsageConstants {
    /**
     * Runs from the start of the day 24 months ago to the start of today, at day interval, with
     * includeCalculated set to true.
     */
    val defaultDayRequest = BrainStemUsageRequest(
        -1,
        -1,
        startDate = DateTime.now().minusMonths(24).withTimeAtStartOfDay().toUsageDateFormat(),
        endDate = DateTime.now().withTimeAtStartOfDay().toUsageDateFormat(),
        interval = IntervalConstants.day,
        includeCalculated = true,
        serviceNetworkId = PowerCore.apiClient().serviceNetworkId,
        groups = defaultMeterGrouping()
    )
    /**
     * copy keeps the -1 ids, serviceNetworkId and groups of the day request. Only the dates snap to week
     * boundaries and the interval changes.
     */
    val defaultWeekRequest =
        defaultDayRequest.copy(
            startDate =
            DateTime.now()
                .minusMonths(24)
                .startOfWeek()
                .toUsageDateFormat(),
            endDate =
            DateTime.now()
                .endOfWeek()
                .toUsageDateFormat(),
            interval = IntervalConstants.week
        )
    /**
     * Goes back 23 months instead of 24 before applying startOfMonth, and ends at endOfMonth of
     * the current date.
     */
    val defaultMonthRequest =
        defaultDayRequest.copy(
            startDate =
            DateTime.now()
                .minusMonths(23)
                .startOfMonth()
                .toUsageDateFormat(),
            endDate =
            DateTime.now()
                .endOfMonth()
                .toUsageDateFormat(),
            interval = IntervalConstants.month
        )
}
