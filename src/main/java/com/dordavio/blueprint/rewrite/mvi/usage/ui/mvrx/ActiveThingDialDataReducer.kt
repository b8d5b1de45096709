/*
 * Loads usage for the active thing's dial and writes it into activeThingDialData.
 * MinuteIntervalMapper and MinuteUsageMapper combine the minute and hourly data. Any error becomes
 * a minute-interval template over the period, and the result is paired with the thing before the
 * model's execute stores it.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.core.DateRange
import com.dordavio.blueprint.rewrite.core.generateTemplateUsage
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getMinuteUsageForThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageForThingFromDb

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class ActiveThingDialDataReducer(internal val model: BrainStemUsageViewModel, internal val domainThing: DomainThing) : (UsageScreenState) -> Unit {
    override fun invoke(state: UsageScreenState) {
        val currentRequest = state.currentRequests.invoke()
        // Throws if currentRequests holds no value, so a loaded request must exist before this
        // reducer runs.
        val period = currentRequest!!.periodRequest

        // Minute and hourly usage are only loaded when the period is a single day
        val minuteDataSingle = if (period.interval == IntervalConstants.day) getMinuteUsageForThing(model.repository, period.copy(interval = IntervalConstants.minute), domainThing.uuid) else Single.just(listOf())

        // Other periods get empty lists, so the mappers run on no data.
        val hourlyDataSingle = if (period.interval == IntervalConstants.day) getUsageForThingFromDb(model.repository, period.copy(interval = IntervalConstants.hour), domainThing.uuid) else Single.just(listOf())

        // Not subscribed here; since Singles are lazy, the hourly query runs only if
        // MinuteIntervalMapper subscribes to it.
        val hourlyMappedSingle = hourlyDataSingle.map(HourIntervalMapper(this))

        (
                minuteDataSingle.flatMap(MinuteIntervalMapper(hourlyMappedSingle)).map(MinuteUsageMapper(this, period)).onErrorReturnItem(generateTemplateUsage(
                        interval = IntervalConstants.minute,
                        dateRange = DateRange(period.startDate.toDateTime(), period.endDate.toDateTime()),
                        domainThing = domainThing))
                        .map {
                            it to domainThing
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())).let { single -> with(model) { single.execute {
            copy(activeThingDialData = it)
        } } }
    }
}
