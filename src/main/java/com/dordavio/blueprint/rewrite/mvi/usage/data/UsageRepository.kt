/*
 * Gives the usage use cases one point of access. Network calls pass straight through to
 * UsageNetworkDataSource, and local reads and checks wrap UsageLocalDataSource in
 * Single.fromCallable. A wrapped read runs only when subscribed, on the subscriber's scheduler,
 * and a database exception becomes the Single's error. The store methods are not wrapped: they run
 * at once on the caller's thread, inside the local source's transaction. Granularity and date
 * strings come from the request's Interval and dates.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data

import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.core.Error
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateGroupsRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateIntervalTypesRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkCustomerFindResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateIntervalTypesResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkThingType
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkUsageResponse
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemCustomerFindRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainRateIntervalType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval

import io.reactivex.Completable
import io.reactivex.Single

import org.joda.time.DateTime

/** Usage and customer data: fetched from the API, stored in and read from the usage database. */
class UsageRepository(private val network: UsageNetworkDataSource, private val local: UsageLocalDataSource) {

    companion object {
        /** Nothing is stored. */
        val EMPTY = Error("No rows stored", null)
    }

    /**
     * Checks the range inclusively, using the request's own granularity, start and end strings.
     */
    fun hasAnyBetween(request: BrainStemUsageRequest): Single<Boolean> =
        Single.fromCallable { local.hasAnyBetween(request.interval.granularity, request.startDate, request.endDate) }

    fun hasAnyNotNull(interval: Interval): Single<Boolean> = Single.fromCallable { local.hasAnyNotNull(interval.granularity) }

    fun anyNegativeValues(interval: Interval): Single<Boolean> = Single.fromCallable { local.anyNegativeValues(interval.granularity) }

    /**
     * Formats the time with toUsageDateFormat so it compares against the stored start times. Only
     * rows strictly after it that have a total unit count.
     */
    fun hasAnyNotNullAfter(interval: Interval, dateTime: DateTime): Single<Boolean> =
        Single.fromCallable { local.hasAnyNotNullAfter(interval.granularity, dateTime.toUsageDateFormat()) }

    /**
     * Returns an empty list when nothing of that granularity is stored, because the latest start
     * time is then null.
     */
    fun getLatestUsageFromDb(interval: Interval): Single<List<DomainUsage>> = Single.fromCallable { local.getLatestUsage(interval.granularity) }

    fun retrieveUsage(request: BrainStemUsageRequest): Single<Outcome<NetworkUsageResponse>> = network.getUsage(request)

    fun storeUsage(usage: Map<DomainThing, List<DomainUsage>>, granularity: GranularityTypeConstants) = local.storeUsage(usage, granularity)

    /**
     * Returns every thing in the range, keyed by thing. The overload below narrows the result to
     * one thing uuid and flattens it into a single list.
     */
    fun getUsageFromDb(request: BrainStemUsageRequest): Single<Map<DomainThing, List<DomainUsage>>> =
        Single.fromCallable { local.getUsage(request.interval.granularity, request.startDate, request.endDate) }

    /**
     * Flattens the result because the local read groups rows by thing; with the uuid filter, the
     * list holds only that uuid's rows.
     */
    fun getUsageFromDb(request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> =
        Single.fromCallable { local.getUsage(request.interval.granularity, request.startDate, request.endDate, thingUuid).values.flatten() }

    fun hasAnyCostContainers(): Single<Boolean> = Single.fromCallable { local.hasAnyCostContainers() }

    fun retrieveThings(request: BrainStemCustomerFindRequest): Single<Outcome<NetworkCustomerFindResponse>> = network.findCustomer(request)

    fun storeThings(things: List<DomainThing>) = local.storeThings(things)

    fun getThings(): Single<List<DomainThing>> = Single.fromCallable { local.getThings() }

    fun retrieveThingTypes(): Single<Outcome<List<NetworkThingType>>> = network.getThingTypes()

    fun storeThingTypes(thingTypes: List<DomainThingType>) = local.storeThingTypes(thingTypes)

    fun getThingTypes(): Single<List<DomainThingType>> = Single.fromCallable { local.getThingTypes() }

    fun retrieveRateIntervalTypes(request: BrainStemRateIntervalTypesRequest): Single<Outcome<List<NetworkRateIntervalTypesResponse>>> =
        network.getRateIntervalTypes(request)

    fun storeRateIntervalTypes(types: List<DomainRateIntervalType>) = local.storeRateIntervalTypes(types)

    fun retrieveRateGroups(request: BrainStemRateGroupsRequest): Single<Outcome<List<NetworkRateGroup>>> = network.getRateGroups(request)

    fun storeRateGroups(rateGroups: List<DomainRateGroup>) = local.storeRateGroups(rateGroups)

    /**
     * Clears every cached table, including billing cycles and usage targets, while clearUsageData
     * clears only usage and cost containers. Both run only when the Completable is subscribed.
     */
    fun clearAllData(): Completable = Completable.fromAction { local.clearAll() }

    fun clearUsageData(): Completable = Completable.fromAction { local.clearUsage() }

    /**
     * Turns each granularity key into its Interval and each earliest start string into a DateTime.
     * For example, a single stored granularity yields a map with one entry.
     */
    fun getEarliestUsageRecordTimes(): Single<Map<Interval, DateTime>> = Single.fromCallable {
        local.getEarliestStartTimes().map { (granularity, start) -> Interval(granularity) to start.toDateTime() }.toMap()
    }
}
