@file:JvmName("UsageTargetViewModelKt")

package com.dordavio.blueprint.rewrite.mvi.budget.ui

import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.defaultMonthPeriodRequest

/**
 * Set once: the default month window, with both ends shifted back one month.
 */
val lastMonthRequest = defaultMonthPeriodRequest.run {
    copy(
            startDate = startDate.toDateTime().minusMonths(1).toUsageDateFormat(),
            endDate = endDate.toDateTime().minusMonths(1).toUsageDateFormat()
    )
}

/**
 * Same window shifted 12 months back, giving this month a year ago.
 */
val thisMonthLastYearRequest = defaultMonthPeriodRequest.run {
    copy(
            startDate = startDate.toDateTime().minusMonths(12).toUsageDateFormat(),
            endDate = endDate.toDateTime().minusMonths(12).toUsageDateFormat()
    )
}
