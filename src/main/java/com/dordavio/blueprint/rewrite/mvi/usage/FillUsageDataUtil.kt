/*
 * Drives the usage loads that fill the repository and answers questions about what it holds. fill
 * loads day, week and month usage, plus bill usage when hasBillData() is true. The loads run in
 * parallel, each retried and run on the io scheduler, and fill completes once all four finish. The
 * check methods combine the day and month answers from the repository helpers into one boolean.
 * Usage targets come from a separate use case.
 */
package com.dordavio.blueprint.rewrite.mvi.usage

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.hasBillData
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetsFromNetworkUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.fillFromLatestUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyCostContainers
import com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyNegativeValues
import com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyNotNull

import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers

class FillUsageDataUtil(
    val repository: UsageRepository,
    private val getUsageTarget: GetUsageTargetsFromNetworkUseCase
) {

    fun fill(): Single<Map<DomainThing, List<DomainUsage>>> {
        fun loadDay() =
            fillFromLatestUsage(
                repository,
                IntervalConstants.day,
                DordavioApp.currentCustomerId,
                DordavioApp.siteId,
                false
            )

        fun loadWeek() =
            fillFromLatestUsage(
                repository,
                IntervalConstants.week,
                DordavioApp.currentCustomerId,
                DordavioApp.siteId,
                false
            )

        fun loadMonth() =
            fillFromLatestUsage(
                repository,
                IntervalConstants.month,
                DordavioApp.currentCustomerId,
                DordavioApp.siteId,
                false
            )

        // When hasBillData() is false, the bill load is an already-completed empty map. This way
        // zip still gets four sources, and fill succeeds without a bill request.
        fun loadBill(): Single<Map<DomainThing, List<DomainUsage>>> =
            if (hasBillData()) {
                fillFromLatestUsage(
                    repository,
                    IntervalConstants.bill,
                    DordavioApp.currentCustomerId,
                    DordavioApp.siteId,
                    false
                )
            } else {
                Single.just(mapOf())
            }

        // retry(2) resubscribes up to twice, so each load gets up to three attempts, and
        // subscribeOn(io) lets the four run concurrently. If any load still fails, zip fails fill
        // as a whole. The loads are created when fill is called, so the customer and site are read
        // at that moment.
        return Single.zip(loadDay().retry(2).subscribeOn(Schedulers.io()),
            loadWeek().retry(2).subscribeOn(Schedulers.io()),
            loadMonth().retry(2).subscribeOn(Schedulers.io()),
            loadBill().retry(2).subscribeOn(Schedulers.io()),
            { day, week, month, bill ->
                // The loads only fill the repository; the combined result is always empty.
                mapOf<DomainThing, List<DomainUsage>>()
            })
    }

    fun fillUsageTarget(): Single<List<UsageTarget>> =
        getUsageTarget.create().toDataSingle()

    /**
     * True only when both the day and the month checks report a non-null value; zipWith waits for
     * both checks to finish.
     */
    fun hasAnyHistoricalData(): Single<Boolean> =
        hasAnyNotNull(repository, IntervalConstants.day)
            .zipWith(hasAnyNotNull(repository, IntervalConstants.month))
            .map { pair ->
                pair.first && pair.second
            }

    /**
     * Returns true only when both day and month report negative values, not when just one of them
     * does.
     */
    fun hasAnyNegativeData(): Single<Boolean> {
        return Single.zip(hasAnyNegativeValues(
            repository,
            IntervalConstants.day
        ), hasAnyNegativeValues(
            repository,
            IntervalConstants.month
        ), { negativeDay, negativeMonth ->
            return@zip negativeDay && negativeMonth
        })
    }

    fun hasAnyCostContainers(): Single<Boolean> =
        repository.hasAnyCostContainers()
}
