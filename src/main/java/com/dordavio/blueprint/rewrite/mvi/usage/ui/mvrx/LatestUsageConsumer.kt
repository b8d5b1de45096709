/*
 * Sets the app-wide default daily request start time from the first usage record's start time; an
 * empty list makes first() throw NoSuchElementException.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

import io.reactivex.functions.Consumer

object LatestUsageConsumer : Consumer<List<DomainUsage>> {
    override fun accept(latestUsage: List<DomainUsage>) {
        AppState.setDefaultDailyRequestStartTime(latestUsage.first().startTime.toDateTime())
    }
}
