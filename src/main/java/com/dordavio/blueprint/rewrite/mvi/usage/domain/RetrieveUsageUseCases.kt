/*
 * Top-level use-case functions over a UsageRepository that read usage, things, thing types and
 * rate data either from the local database or from the remote service. The get-style functions
 * query the database first and call a retrieve function only when the stored list or map is empty.
 * Retrieve functions pass the network Single through toDataSingle, convert the response to domain
 * types, and, where asked, store them from inside map before passing the result on. Minute-level
 * retrieval also decides whether to store based on whether the start date is today and whether
 * later minute data is already stored. Many functions simply forward to the repository.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.extensions.withTimeAtEndOfDay
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateGroupsRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateIntervalTypesRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateGroup
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.NetworkRateIntervalTypesResponse
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.toDomain
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemCustomerFindRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.toDomainGranularityType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.filterByCategory
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.categoriesForFilters

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith

import org.joda.time.DateTime

fun hasAnyBetween(repository: UsageRepository, request: BrainStemUsageRequest): Single<Boolean> {
    return repository.hasAnyBetween(request)
}

/**
 * Only the request's interval reaches the repository; its dates, ids and thing are not used.
 */
fun hasAnyNotNull(repository: UsageRepository, request: BrainStemUsageRequest): Single<Boolean> {
    return repository.hasAnyNotNull(request.interval)
}

fun hasAnyNotNull(repository: UsageRepository, interval: Interval): Single<Boolean> {
    return repository.hasAnyNotNull(interval)
}

/**
 * Makes the same repository call as hasAnyNegativeValues.
 */
fun hasAnyNegativeData(repository: UsageRepository, interval: Interval): Single<Boolean> {
    return repository.anyNegativeValues(interval)
}


fun hasAnyNotNullAfter(repository: UsageRepository, interval: Interval, dateTime: DateTime): Single<Boolean> {
    return repository.hasAnyNotNullAfter(interval, dateTime)
}


fun getLatestUsageFromDb(repository: UsageRepository, interval: Interval): Single<List<DomainUsage>> {
    return repository.getLatestUsageFromDb(interval)
}

/**
 * Builds a fetch request that reaches from the first record returned by getLatestUsageFromDb up to
 * today, fetches it and always stores the result; any error in the chain turns into an empty map,
 * so callers cannot tell failure from no data.
 */
fun fillFromLatestUsage(
    repository: UsageRepository,
    interval: Interval,
    customerId: Int,
    customerSiteId: Int,
    fillToEndOfDay: Boolean = true
): Single<Map<DomainThing, List<DomainUsage>>> {
    // Interval, hour and day share the day default, and bill starts from the month default. Any
    // other interval throws here, synchronously when the function is called, before the Single
    // exists, so onErrorReturnItem does not catch it.
    val defaultRequest = when (interval) {
        IntervalConstants.interval -> FillUsageConstants.defaultDayRequest
        IntervalConstants.hour -> FillUsageConstants.defaultDayRequest
        IntervalConstants.day -> FillUsageConstants.defaultDayRequest
        IntervalConstants.week -> FillUsageConstants.defaultWeekRequest
        IntervalConstants.month -> FillUsageConstants.defaultMonthRequest
        IntervalConstants.bill -> FillUsageConstants.defaultMonthRequest.copy(interval = IntervalConstants.bill)
        else -> throw IllegalArgumentException()
    }

    // The caller's interval and customer ids override whatever the chosen default carries, so the
    // bill copy above only matters for the default's other fields.
    val validRequest = defaultRequest.copy(customerId = customerId, customerSiteId = customerSiteId, interval = interval)

    return getLatestUsageFromDb(repository, interval)
        .map { usages ->
            if (usages.isEmpty()) {
                // With fillToEndOfDay true the range runs to the end of today; with false it stops
                // at the start of today, leaving today's data out.
                val end = if (fillToEndOfDay) DateTime.now().withTimeAtEndOfDay().toUsageDateFormat()
                else DateTime.now().withTimeAtStartOfDay().toUsageDateFormat()
                validRequest.copy(endDate = end)
            } else {
                // The stored record's startTime becomes the new start, so the fetch overlaps the
                // latest stored period rather than leaving a gap.
                val start = usages.first().startTime.toDateTime().toUsageDateFormat()
                val end = if (fillToEndOfDay) DateTime.now().withTimeAtEndOfDay().toUsageDateFormat()
                else DateTime.now().withTimeAtStartOfDay().toUsageDateFormat()
                validRequest.copy(startDate = start, endDate = end)
            }
        }
        .flatMap { request -> retrieveUsage(repository, request, true) }
        .onErrorReturnItem(emptyMap())
}


/**
 * Fetches usage for the request and converts it to a per-thing map. When storeToDb is set, it
 * stores the map from inside map, once per subscription, with a granularity derived from the
 * request's interval.
 */
fun retrieveUsage(
    repository: UsageRepository,
    request: BrainStemUsageRequest,
    storeToDb: Boolean): Single<Map<DomainThing, List<DomainUsage>>> {
    return repository.retrieveUsage(request)
        .toDataSingle()
        .map {
            val thingUsageMap = it.toDomainUsage(request.interval)
            if (storeToDb) {
                repository.storeUsage(thingUsageMap, request.interval.granularity.toDomainGranularityType())
            }
            return@map thingUsageMap
        }
}

fun getUsageFromDbUseCase(repository: UsageRepository, request: BrainStemUsageRequest): Single<Map<DomainThing, List<DomainUsage>>> {
    return repository.getUsageFromDb(request)
}

/**
 * Returns stored usage whenever the database map is non-empty, even if it covers only part of the
 * range; only an empty map triggers a fetch.
 */
fun getUsageUseCase(repository: UsageRepository, request: BrainStemUsageRequest, storeToDb: Boolean = true): Single<Map<DomainThing, List<DomainUsage>>> {
    return getUsageFromDbUseCase(repository, request)
        .flatMap { usage ->
            if (usage.isEmpty()) {
                retrieveUsage(repository, request, storeToDb)
            } else {
                Single.just(usage)
            }
        }
}

fun hasAnyNegativeValues(repository: UsageRepository, interval: Interval): Single<Boolean> {
    return repository.anyNegativeValues(interval)
}

fun hasAnyCostContainers(repository: UsageRepository): Single<Boolean> {
    return repository.hasAnyCostContainers()
}

fun getUsageForThingFromDb(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> {
    return repository.getUsageFromDb(request, thingUuid)
}

/**
 * Narrows the request to one thing and returns the values of the first map entry. An empty
 * response makes values.first() throw NoSuchElementException, which the Single emits as an error.
 */
fun retrieveUsageForThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String, storeToDb: Boolean = true): Single<List<DomainUsage>> {
    val newRequest = request.copy(thingUuid = thingUuid)
    return repository.retrieveUsage(newRequest)
        .toDataSingle()
        .map { usage ->
            val thingUsageMap = usage.toDomainUsage(request.interval)
            if (storeToDb) {
                repository.storeUsage(thingUsageMap, request.interval.granularity.toDomainGranularityType())
            }
            thingUsageMap
        }
        .map { it.values.first() }
}

/**
 * Clears thingUuid so the fetch covers every thing, then picks the entry whose key uuid equals
 * thingUuid. If no entry matches, first throws and the Single errors. Storing is off by default
 * and, when on, stores the whole map, not just the selected thing.
 */
fun retrieveUsageForAggregateThing(repository: UsageRepository,
                                   request: BrainStemUsageRequest,
                                   thingUuid: String,
                                   storeToDb: Boolean = false): Single<List<DomainUsage>> {
    val newRequest = request.copy(thingUuid = null)
    return repository.retrieveUsage(newRequest)
        .toDataSingle()
        .map { usage ->
            val thingUsageMap = usage.toDomainUsage(request.interval)
            if (storeToDb) {
                repository.storeUsage(thingUsageMap, request.interval.granularity.toDomainGranularityType())
            }
            thingUsageMap
        }
        .map { it.entries.first { usage -> usage.key.uuid == thingUuid }.value }
}

/**
 * Database first, then a single-thing fetch that stores by default.
 */
fun getUsageForThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String, storeToDb: Boolean = true): Single<List<DomainUsage>> {
    return getUsageForThingFromDb(repository, request, thingUuid)
        .flatMap { usage ->
            if (usage.isEmpty()) {
                retrieveUsageForThing(repository, request, thingUuid, storeToDb)
            } else {
                Single.just(usage)
            }
        }
}

/**
 * Both branches fetch with storeToDb false and store, if at all, only through the decision below.
 * For a start date that is today, the fetched minutes are returned without storing.
 */
fun retrieveMinutesUsageForThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> {
    if (request.startDate.toDateTime().isToday()) {
        return retrieveUsageForThing(repository, request, thingUuid, false)
    }
    // zipWith subscribes to both Singles and pairs their results, so the database check and the
    // fetch both run. An error from either one fails the whole result.
    return hasAnyNotNullAfter(repository, IntervalConstants.minute, request.startDate.toDateTime())
        .zipWith(retrieveUsageForThing(repository, request, thingUuid, false))
        .map { hasAnyToUsage ->
            val hasAnyInFutureStored = hasAnyToUsage.first
            val usage = hasAnyToUsage.second

            // Stores when later minute data is already stored, or otherwise only when the last
            // fetched minute has a non-null totalUnit. Example: a past day with nothing stored
            // after it, whose last minute has a null totalUnit, is returned but not stored.
            val shouldStore = if (!hasAnyInFutureStored) {
                usage.isNotEmpty() && usage.last().totalUnit != null
            } else {
                true
            }
            if (shouldStore) {
                // Keys the stored map by the first element's thing. If later data exists and the
                // fetched list is empty, usage.first() throws and the Single errors.
                repository.storeUsage(
                    mapOf(usage.first().thing to usage),
                    GranularityTypeConstants.MINUTE.toDomainGranularityType()
                )
            }
            return@map usage
        }
}

/**
 * On a database miss, fetches through the aggregate path and stores only when the start date is
 * not today. It does not check for later stored minutes, unlike
 * retrieveMinutesUsageForAggregateThing.
 */
fun getMinuteUsageForAggregateThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> {
    return getUsageForThingFromDb(repository, request, thingUuid)
        .flatMap { usages ->
            if (usages.isEmpty()) {
                retrieveUsageForAggregateThing(repository, request, thingUuid, !request.startDate.toDateTime().isToday())
            } else {
                Single.just(usages)
            }
        }
}

/**
 * Same decision as retrieveMinutesUsageForThing, but the fetch goes through the all-things request
 * and picks out thingUuid.
 */
fun retrieveMinutesUsageForAggregateThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> {
    if (request.startDate.toDateTime().isToday()) {
        return retrieveUsageForAggregateThing(repository, request, thingUuid, false)
    }
    return hasAnyNotNullAfter(repository, IntervalConstants.minute, request.startDate.toDateTime())
        .zipWith(retrieveUsageForAggregateThing(repository, request, thingUuid, false))
        .map { hasAnyToUsage ->
            val hasAnyInFutureStored = hasAnyToUsage.first
            val usage = hasAnyToUsage.second

            val shouldStore = if (!hasAnyInFutureStored) {
                usage.isNotEmpty() && usage.last().totalUnit != null
            } else {
                true
            }
            if (shouldStore) {
                repository.storeUsage(
                    mapOf(usage.first().thing to usage),
                    GranularityTypeConstants.MINUTE.toDomainGranularityType()
                )
            }
            usage
        }
}

/**
 * A database miss falls through to retrieveMinutesUsageForThing, so the store decision follows its
 * today and later-data rules.
 */
fun getMinuteUsageForThing(repository: UsageRepository, request: BrainStemUsageRequest, thingUuid: String): Single<List<DomainUsage>> {
    return getUsageForThingFromDb(repository, request, thingUuid)
        .flatMap { usages ->
            if (usages.isEmpty()) {
                retrieveMinutesUsageForThing(repository, request, thingUuid)
            } else {
                Single.just(usages)
            }
        }
}


/**
 * Things are filtered by categoriesForFilters before storing and returning, so things outside
 * those categories reach neither the database nor the caller.
 */
fun retrieveThings(repository: UsageRepository, request: BrainStemCustomerFindRequest, storeToDb: Boolean = true): Single<List<DomainThing>> {
    return repository.retrieveThings(request)
        .toDataSingle()
        .map {
            val thingList = it.toDomainThings().filterByCategory(categoriesForFilters)
            if (storeToDb) {
                repository.storeThings(thingList)
            }
            return@map thingList
        }
}

/**
 * Stores the fetched thing types every time; there is no flag to skip it.
 */
fun retrieveThingTypes(repository: UsageRepository): Single<List<DomainThingType>> {
    return repository.retrieveThingTypes()
        .toDataSingle()
        .map {
            val thingTypes = it.toDomain()
            repository.storeThingTypes(thingTypes)
            return@map thingTypes
        }
}

fun getThingTypes(repository: UsageRepository): Single<List<DomainThingType>> {
    return repository.getThingTypes()
}

fun getThingsFromDb(repository: UsageRepository): Single<List<DomainThing>> {
    return repository.getThings()
}

/**
 * Flattens every billing period's interval types, with a null list counting as empty, converts
 * them and stores the domain form. The caller still gets the raw network response unchanged.
 */
fun retrieveRateIntervalTypes(repository: UsageRepository, request: BrainStemRateIntervalTypesRequest, storeToDb: Boolean = true): Single<List<NetworkRateIntervalTypesResponse>> {
    return repository.retrieveRateIntervalTypes(request)
        .toDataSingle()
        .map { response ->
            val domainRateIntervalTypes = response
                .map { it.billingPeriods }
                .flatten()
                .map { it.intervalTypes ?: emptyList() }
                .map { it.toDomain() }
                .flatten()
            if (storeToDb) {
                repository.storeRateIntervalTypes(domainRateIntervalTypes)
            }
            return@map response
        }

}

/**
 * Conversion to domain rate groups happens only when storing; the network list is returned as
 * received.
 */
fun retrieveRateGroups(repository: UsageRepository, request: BrainStemRateGroupsRequest, storeToDb: Boolean = true): Single<List<NetworkRateGroup>> {
    return repository.retrieveRateGroups(request)
        .toDataSingle()
        .map {
            if (storeToDb) {
                val domainRateGroups = it.toDomain()
                repository.storeRateGroups(domainRateGroups)
            }
            return@map it
        }
}

fun clearAllData(repository: UsageRepository): Completable {
    return repository.clearAllData()
}

fun clearUsageData(repository: UsageRepository): Completable {
    return repository.clearUsageData()
}

/**
 * Returns the repository's map from each interval to its earliest stored record time.
 */
fun getEarliestUsageRecordTimesInDb(repository: UsageRepository): Single<Map<Interval, DateTime>> {
    return repository.getEarliestUsageRecordTimes()
}
