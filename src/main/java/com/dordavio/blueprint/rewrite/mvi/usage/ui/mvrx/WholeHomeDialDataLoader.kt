/*
 * Builds the whole-home minute list for the dial and stores it in minuteSummationData. For a day
 * period it prefers the repository's minute usage. When that list is empty or has no totals and
 * interval data exists, it swaps in network interval usage split into minutes. The result is
 * padded with template entries or, on error, replaced by them. It is then passed through
 * WholeHomeSummationMapper and computed on the io scheduler, with results delivered on the main
 * thread.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.retryWithDelay
import com.dordavio.blueprint.rewrite.core.DateRange
import com.dordavio.blueprint.rewrite.core.Flavor
import com.dordavio.blueprint.rewrite.core.fillWithTemplateIfEmpty
import com.dordavio.blueprint.rewrite.core.generateTemplateUsage
import com.dordavio.blueprint.rewrite.core.hasIntervalData
import com.dordavio.blueprint.rewrite.core.serviceNetworkToIntervalMap
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getMinuteUsageForAggregateThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

// Loads the whole-home minute data for the dial when the current period is a single day
internal class WholeHomeDialDataLoader constructor(
    val model: BrainStemUsageViewModel
) : (UsageScreenState) -> Unit {
    override fun invoke(state: UsageScreenState) {
        // Nothing runs until the usage screen is Success, because the whole-home thing used below
        // is read from it.
        if (state.usageScreen is Success) {
            // request is null when currentRequests holds no value; each day check then fails, so
            // null behaves like a non-day period.
            val request = state.currentRequests()?.periodRequest

            val singleMinute = when {
                request?.interval == IntervalConstants.day -> {
                    // Keeps the period's dates but forces minute interval, default grouping and
                    // the AEP network id.
                    getMinuteUsageForAggregateThing(
                        model.repository,
                        request.copy(
                            interval = IntervalConstants.minute,
                            groups = defaultMeterGrouping(),
                            serviceNetworkId = Flavor.AEP.serviceNetworkId
                        ),
                        state.usageScreen.invoke().things.wholeHome.uuid
                    )
                }
                else -> Single.just(listOf())
            }

            // Only assembled here; the flatMap below subscribes to it just when it falls back.
            val singleUsageFromNetwork =
                if (request?.interval == IntervalConstants.day && hasIntervalData()) {
                    // The interval comes from serviceNetworkToIntervalMap, and getValue throws
                    // NoSuchElementException if the AEP network id has no entry.
                    val minuteRequest =
                        request.copy(
                            interval = serviceNetworkToIntervalMap.getValue(Flavor.AEP.serviceNetworkId),
                            groups = defaultMeterGrouping(),
                            serviceNetworkId = Flavor.AEP.serviceNetworkId
                        )
                    // Only the whole-home list from the returned map is kept, an empty list if it
                    // is absent, and failures pass through retryWithDelay first.
                    getUsageUseCase(model.repository, minuteRequest)
                        .map { usage -> usage.getOrDefault(state.usageScreen.invoke().things.wholeHome, listOf()) }
                        .retryWithDelay(3, 3, TimeUnit.SECONDS)
                } else {
                    // This map wraps the whole if expression, so the empty branch also goes
                    // through splitToMinutes with the model's fuel type.
                    Single.just(listOf())
                }.map { with(model) { it.splitToMinutes(model.fuelType) } }

            // Fall back to interval data when the minute usage carries no totals
            singleMinute.flatMap { usages ->
                val containsTotalUnits = usages.any { it.totalUnit != null }
                // An empty list, or one whose totalUnit values are all null, counts as unusable.
                if (usages.isNotEmpty() && containsTotalUnits) {
                    Single.just(usages)
                } else if (hasIntervalData()) {
                    singleUsageFromNetwork
                } else {
                    Single.just(usages)
                }
            }.map { usages ->
                when {
                    request?.interval == IntervalConstants.day -> {
                        // The day's start and end dates become the DateRange given to the template
                        // helper along with the whole-home thing.
                        usages.fillWithTemplateIfEmpty(
                            IntervalConstants.minute,
                            DateRange(
                                request.startDate.toDateTime(),
                                request.endDate.toDateTime()
                            ),
                            state.usageScreen.invoke().things.wholeHome)
                    }
                    else -> {
                        listOf()
                    }
                }
            }.onErrorReturnItem(when {
                // onErrorReturnItem takes a ready value, so this template list is generated while
                // the chain is built, even if no error ever occurs.
                request?.interval == IntervalConstants.day -> {
                    generateTemplateUsage(
                        IntervalConstants.minute,
                        DateRange(
                            request.startDate.toDateTime(),
                            request.endDate.toDateTime()
                        ),
                        state.usageScreen.invoke().things.wholeHome
                    )
                }
                else -> {
                    listOf()
                }
            })
                .let {
                    // The single is wrapped in a one-element list so that Single.zip can combine
                    // it through WholeHomeSummationMapper, which receives this loader.
                    listOf(it)
                }
                .let { Single.zip(it, WholeHomeSummationMapper(this)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .let { single ->
                    with(model) {
                        // execute stores each Async state in minuteSummationData. The disposable is
                        // added to dialDisposable and is also handed to disposeOnClear.
                        single.execute {
                            copy(minuteSummationData = it)
                        }
                    }
                }
                .addTo(model.dialDisposable)
                .let { model.disposeOnClear(it) }
        }
    }
}
