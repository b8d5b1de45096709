/*
 * Builds and drives the state of a usage screen for one fuel type, reading usage, things, targets,
 * weather and billing cycles from local stores and turning them into bars, a breakdown and
 * comparison periods. The constructor picks the starting request pair (month when isMidamWithNoEb,
 * otherwise day) and starts listening to live minute events. init() must then be called to
 * register the property subscriptions. From then on, every new Success in currentRequests or
 * showCost re-runs getUsage, whose UsageScreen lands in usageScreen and is passed to
 * UsageScreenHandler. Tap handlers rewrite currentRequests through reducers, which closes the
 * loop. The top-level defaults and the shift extensions compute the date windows, and the two
 * defaultBill* vars are shared mutable state rewritten whenever billing cycles arrive.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import android.util.Log
import com.airbnb.mvrx.ActivityViewModelContext
import com.airbnb.mvrx.BaseMvRxViewModel
import com.airbnb.mvrx.FragmentViewModelContext
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.ViewModelContext
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.BuildConfig
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.TAG
import com.dordavio.blueprint.rewrite.addIfMissing
import com.dordavio.blueprint.rewrite.isMidamWithNoEb
import com.dordavio.blueprint.rewrite.core.DateRange
import com.dordavio.blueprint.rewrite.core.RxBus
import com.dordavio.blueprint.rewrite.core.endOfDay
import com.dordavio.blueprint.rewrite.core.endOfMonth
import com.dordavio.blueprint.rewrite.core.endOfWeek
import com.dordavio.blueprint.rewrite.core.fillWithTemplateIfEmpty
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.isCurrentPeriod
import com.dordavio.blueprint.rewrite.mvi.core.minutesInDay
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventTag
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.ThingCategoryConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.WeatherUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.filterCurrentlyAssociatedWithASource
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isMeter
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.mergeCostContainersByRateGroupId
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.wholeHomeAggregate
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.LiveMinuteSummationEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.fillFromLatestUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getEarliestUsageRecordTimesInDb
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getLatestUsageFromDb
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getThingTypes
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getThingsFromDb
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageFromDbUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyNotNull
import com.dordavio.blueprint.rewrite.mvi.usage.ui.toBars
import com.dordavio.blueprint.rewrite.mvi.usage.ui.toDissagBars
import com.dordavio.blueprint.rewrite.mvi.weather.GetWeatherUseCase
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import com.dordavio.blueprint.rewrite.usage.WATT_MINUTES_IN_KILOWATT_HOUR
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.rewrite.widgets.BarStack
import com.dordavio.blueprint.stats.StatTracker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import org.koin.android.ext.android.inject
import java.util.Locale
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.startOfMonth
import com.dordavio.blueprint.rewrite.core.startOfWeek
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping

/**
 * fuelType decides which fuel every request asks for and which whole-home thing is published to
 * AppState. repository is the source read by every database helper called here. The three use
 * cases supply the usage target, the weather and the billing cycles.
 */
class BrainStemUsageViewModel(
    initialState: UsageScreenState = UsageScreenState(),
    internal val fuelType: FuelType,
    internal val repository: UsageRepository,
    private val getUsageTargetUseCase: GetUsageTargetUseCase,
    private val getWeatherUseCase: GetWeatherUseCase,
    private val getBillingCyclesFromLocalDbUseCase: GetBillingCyclesFromLocalDbUseCase
) : BaseMvRxViewModel<UsageScreenState>(initialState, debugMode = BuildConfig.DEBUG) {
    /**
     * Cleared at the start of every getWholeHomeDialData call, so any subscriptions a previous
     * dial load added to it are disposed before the next load runs.
     */
    val dialDisposable = CompositeDisposable()
    /**
     * Stays empty until getEarliestUsageRecordTimes succeeds, and stays empty if that call fails,
     * because errors are only logged. A missing interval key reads as null, which
     * startTimeTooFarBack treats as no limit.
     */
    var earliestUsageRecordDateTimes: Map<Interval, DateTime> = emptyMap()

    init {
        logStateChanges()
        // The pair is wrapped in Success so that the currentRequests subscription registered in
        // init() handles the first requests the same way as any later ones.
        setState {
            copy(
                currentRequests = Success(if (isMidamWithNoEb()) {
                    CurrentRequests(
                        periodRequest = defaultMonthPeriodRequest.copy(
                            fuelTypeId = fuelType.value
                        ),
                        barGraphRequest = defaultMonthBarGraphRequest.copy(
                            fuelTypeId = fuelType.value
                        )
                    )
                } else {
                    CurrentRequests(
                        periodRequest = defaultDayPeriodRequest().copy(
                            fuelTypeId = fuelType.value
                        ),
                        barGraphRequest = defaultDayBarGraphRequest.copy(
                            fuelTypeId = fuelType.value
                        )
                    )
                })
            )
        }
        // This runs in the constructor, so live events start updating state before init() has been
        // called.
        listenToLiveMinuteSummationsEvents()
    }

    /**
     * Every event is merged into state, while the database refresh runs only when the current
     * minute of day is even. For example, an event at 10:07 (minuteOfDay 607) only updates live
     * state, and one at 10:08 (608) also calls updateCurrentUsage. The subscription is disposed
     * when the view model is cleared.
     */
    private fun listenToLiveMinuteSummationsEvents() {
        RxBus.listen(LiveMinuteSummationEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleLiveMinuteSummationEvent(it)
                val now = DateTime.now()
                // The parity is taken from the clock at the moment of delivery, not from the
                // event's own time.
                if (now.minuteOfDay % 2 == 0) {
                    updateCurrentUsage()
                }
            }
            .disposeOnClear()
    }

    /**
     * Turns a tapped bar into a period request of the given interval that starts at the bar's
     * start and ends at the end of that bar's day, week or month. For example, a week-interval bar
     * starting on a Wednesday gives a start on that Wednesday and an end at endOfWeek of that
     * date. Any other interval, bill included, falls back to a day window.
     */
    private fun toPeriodRequest(usage: DomainUsage, interval: Interval): BrainStemUsageRequest {
        return when (interval) {
            IntervalConstants.day -> {
                defaultDayPeriodRequest()
                    .copy(
                        endDate = usage.startTime.toDateTime().endOfDay().toUsageDateFormat(),
                        startDate = usage.startTime,
                        fuelTypeId = fuelType.value
                    )
            }
            IntervalConstants.week -> {
                defaultWeekPeriodRequest
                    .copy(
                        endDate = usage.startTime.toDateTime().endOfWeek().toUsageDateFormat(),
                        startDate = usage.startTime,
                        fuelTypeId = fuelType.value
                    )
            }
            IntervalConstants.month -> {
                defaultMonthPeriodRequest
                    .copy(
                        endDate = usage.startTime.toDateTime().endOfMonth().toUsageDateFormat(),
                        startDate = usage.startTime,
                        fuelTypeId = fuelType.value
                    )
            }
            else -> defaultDayPeriodRequest().copy(
                endDate = usage.startTime.toDateTime().endOfDay().toUsageDateFormat(),
                startDate = usage.startTime,
                fuelTypeId = fuelType.value
            )
        }
    }

    /**
     * Loads the earliest stored record time per interval on the io thread and stores the map on
     * the main thread, so later back taps read it without blocking. A failure leaves the previous
     * map in place.
     */
    internal fun getEarliestUsageRecordTimes() = getEarliestUsageRecordTimesInDb(repository)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            earliestUsageRecordDateTimes = it
        }, { Log.e(TAG, it.message ?: "Error getting earliest usage record times") })

    /**
     * Must run once after construction. The subscriptions are registered before the loading flags,
     * the saved preferences and the billing cycle load, so the state changes those steps cause are
     * observed.
     */
    fun init() {
        getEarliestUsageRecordTimes()
        // Until the saved cost choice has been restored, showCost has no value, so the first load
        // falls back to units (false).
        asyncSubscribe(UsageScreenState::currentRequests, onSuccess = { requests ->
            withState { getUsage(requests, it.showCost() ?: false) }
            CurrentRequestsObserver(this)(requests)
        })
        // The same requests are reloaded because the bars are built with showCost and have to be
        // rebuilt when it flips.
        asyncSubscribe(UsageScreenState::showCost, onSuccess = { showCost ->
            withState { state -> state.currentRequests()?.let { getUsage(it, showCost) } }
        })
        asyncSubscribe(UsageScreenState::usageScreen, onSuccess = UsageScreenHandler(this))
        asyncSubscribe(UsageScreenState::enableRTG, onSuccess = {
            if (!it) {
                // Only a false value triggers the disabled reducer.
                setState { rtgDisabledReducer() }
            }
        })
        asyncSubscribe(UsageScreenState::activeFilter, onSuccess = ThingSelectedHandler(this))
        // Takes the last entry as the newest cycle. With 8 cycles, the last index is 7 and the
        // oldest shown is index 2, so cycles 2 through 7 are graphed. With 3 cycles, 2 − 5 is
        // clamped to 0 and all three are graphed. An empty list leaves both bill defaults
        // unchanged.
        asyncSubscribe(UsageScreenState::billingCyclePeriods, onSuccess = { billingCycles ->
            if (billingCycles.isNotEmpty()) {
                val startCycle = billingCycles.last()
                // the bar graph spans the latest six billing cycles
                val oldCycle = billingCycles[(billingCycles.indexOf(startCycle) - 5).coerceAtLeast(0)]
                // One day is added to the end so that the last day of the newest cycle falls
                // inside the graph window. onBackTapped relies on this when it matches a cycle end
                // against the bar graph end minus one day.
                defaultBillBarGraphRequest = defaultBillBarGraphRequest.copy(
                    interval = IntervalConstants.bill,
                    startDate = oldCycle.start,
                    endDate = startCycle.end.toDateTime().plusDays(1).toUsageDateFormat(),
                    fuelTypeId = fuelType.value
                )
                // The period is the newest cycle alone, also extended by one day at its end.
                defaultBillPeriodRequest = defaultBillPeriodRequest.copy(
                    interval = IntervalConstants.bill,
                    startDate = startCycle.start,
                    endDate = startCycle.end.toDateTime()
                        .plusDays(1)
                        .toUsageDateFormat(),
                    fuelTypeId = fuelType.value
                )
            }
        })
        // The value is a pair of the always-on thing and its total, and the dial is built against
        // whichever period is current at that moment.
        asyncSubscribe(UsageScreenState::alwaysOnTotal, onSuccess = { (thing, alwaysOnTotal) ->
            withState { state ->
                state.currentRequests()?.let { getAlwaysOnDialData(alwaysOnTotal, thing, it.periodRequest) }
            }
        })
        setState { copy(loadingDataSet = Loading()) }
        setState { copy(thingsRequestSet = Loading()) }
        // The saved cost and TOU choices are restored.
        setState(CostEnabledUpdate)
        setState(TouEnabledUpdate)
        // The result arrives through billingCyclePeriods, so the subscription registered above
        // rewrites the bill defaults.
        getBillingCycles()
    }

    /**
     * Fakes a minute-level series for the always-on dial. For the current period, the minutes
     * elapsed so far carry the averaged total, and the minutes from the next one up to the period
     * end are left without totals. For a past period, the total is spread evenly over a full day's
     * minutes across the whole request range.
     */
    internal fun getAlwaysOnDialData(alwaysOnTotal: Double, thing: DomainThing, request: BrainStemUsageRequest) {
        if (request.startDate.toDateTime().isCurrentPeriod(request)) {
            val fauxPeriodRequest = mutableListOf<DomainUsage>()
            val fauxLiveRequest = mutableListOf<DomainUsage>()
            // Averages the always-on total over the minutes elapsed today, then scales by 60000.
            // For example, a total of 600 at 10:00 (minuteOfDay 600) gives 1.0 * 60000 = 60000 per
            // minute. The first minute after midnight counts as one elapsed minute.
            val usedTotalToday = (alwaysOnTotal / DateTime.now().minuteOfDay.coerceAtLeast(1)) * WATT_MINUTES_IN_KILOWATT_HOUR

            // The current time ends the elapsed part of the series.
            val lastLiveMinute = DateTime.now().minuteOfDay().dateTime

            // Every elapsed minute gets the same averaged total, with its spending as the cost.
            fauxPeriodRequest.addAll(
                emptyList<DomainUsage>().fillWithTemplateIfEmpty(
                    IntervalConstants.minute,
                    DateRange(
                        request.startDate.toDateTime(),
                        lastLiveMinute
                    ),
                    thing = thing,
                    total = usedTotalToday,
                    cost = usedTotalToday.usageToSpending()
                )
            )
            // No total or cost is passed, so the minutes still to come carry none.
            fauxLiveRequest.addAll(
                emptyList<DomainUsage>().fillWithTemplateIfEmpty(
                    IntervalConstants.minute,
                    DateRange(
                        DateTime.now()
                            .plusMinutes(1)
                            .minuteOfDay().dateTime,
                        request.endDate.toDateTime()
                    ),
                    thing = thing
                )
            )

            // The elapsed minutes come first and the remaining ones follow, giving one continuous
            // series from the period start to its end.
            val fauxUsageToday: MutableList<DomainUsage> = mutableListOf()
            fauxUsageToday.addAll(fauxPeriodRequest)
            fauxUsageToday.addAll(fauxLiveRequest)

            setState {
                AlwaysOnDialDataReducer(fauxUsageToday, thing)(this)
            }
        } else {
            // This divides by a full day's minutes whatever the length of the range, so every
            // minute carries the same per-minute share.
            val usedTotal = (alwaysOnTotal / minutesInDay) * WATT_MINUTES_IN_KILOWATT_HOUR
            fillAlwaysOnTemplate(request, usedTotal, usedTotal.usageToSpending(), thing)
        }
    }

    /**
     * Builds a minute template across the whole request range in which every minute carries the
     * same totalUnit and cost (null when omitted), then hands it to FillAlwaysOnTemplateReducer
     * for that thing.
     */
    internal fun fillAlwaysOnTemplate(
        request: BrainStemUsageRequest,
        totalUnit: Double? = null,
        cost: Double? = null,
        thing: DomainThing
    ) {
        var alwaysOnUsage = emptyList<DomainUsage>().fillWithTemplateIfEmpty(
            IntervalConstants.minute,
            dateRange = DateRange(
                request.startDate.toDateTime(),
                request.endDate.toDateTime()
            ),
            thing = thing,
            total = totalUnit,
            cost = cost
        )
        setState {
            FillAlwaysOnTemplateReducer(alwaysOnUsage, thing)(this)
        }
    }

    /**
     * Reads the cycles on the io thread, filters them with BillingCycleFilter and rewrites start
     * and end into the usage date format. That matters because onBackTapped and onBarTouched find
     * cycles by string equality with request dates. execute stores Loading, Success or Fail in
     * billingCyclePeriods.
     */
    fun getBillingCycles() {
        getBillingCyclesFromLocalDbUseCase.create()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toDataSingle()
            .map(BillingCycleFilter)
            .map { billingCycles ->
                billingCycles.map {
                    it.copy(
                        start = it.start.toDateTime().toUsageDateFormat(),
                        end = it.end.toDateTime().toUsageDateFormat())
                }
            }
            .execute { copy(billingCyclePeriods = it) }
    }

    /**
     * Refreshes the latest day, week, month and bill usage in parallel, and the zip waits for all
     * four. The day branch also re-reads the latest day usage and passes it to
     * LatestUsageConsumer. The day, week and month branches resubscribe up to four more times on
     * error, while the bill branch does not retry. Any branch that still fails fails the whole
     * zip: the error is logged and the reducer is not applied.
     */
    fun updateCurrentUsage() {
        Single.zip(
            listOf(
                fillFromLatestUsage(
                    repository,
                    IntervalConstants.day,
                    DordavioApp.currentCustomerId,
                    DordavioApp.siteId
                )
                    .flatMap {
                        getLatestUsageFromDb(repository, IntervalConstants.day)
                            .doOnSuccess(LatestUsageConsumer)
                    }
                    .retry(4)
                    .subscribeOn(Schedulers.io()),
                fillFromLatestUsage(
                    repository,
                    IntervalConstants.week,
                    DordavioApp.currentCustomerId,
                    DordavioApp.siteId
                )
                    .retry(4)
                    .subscribeOn(Schedulers.io()),
                fillFromLatestUsage(
                    repository,
                    IntervalConstants.month,
                    DordavioApp.currentCustomerId,
                    DordavioApp.siteId
                )
                    .retry(4)
                    .subscribeOn(Schedulers.io()),
                fillFromLatestUsage(
                    repository,
                    IntervalConstants.bill,
                    DordavioApp.currentCustomerId,
                    DordavioApp.siteId,
                    true
                )
                    .subscribeOn(Schedulers.io())
            )
        ) {
            // This runs inside the zip function on a background thread, so the reducer is queued
            // before the result reaches UpdateCurrentUsageConsumer on the main thread.
            Log.i(
                TAG,
                "Updating current usage: Success"
            )
            setState { UpdateCurrentUsageReducer(this) }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UpdateCurrentUsageConsumer(this), Consumer {
                Log.e(
                    TAG,
                    it.message ?: "Error trying to update current usage"
                )
            })
            .disposeOnClear()
    }

    /**
     * Orders the things for the filter list: the first always-on match comes first (exact type,
     * compared in lowercase), then the first type containing "hvac", then the first containing
     * "fridge", then every other source-associated thing that is not a device and not already
     * added. For example, a type "Central HVAC" lowercases to "central hvac" and is picked as the
     * hvac thing.
     */
    private fun getThings(): Single<Things> {
        return getThingsFromDb(repository)
            .map { things ->
                val primaryThings = arrayListOf<DomainThing>()
                val alwaysOn =
                    things.firstOrNull { it.type?.lowercase(Locale.getDefault()) == "always on" }
                val hvac =
                    things.firstOrNull { it.type?.lowercase(Locale.getDefault())?.contains("hvac") == true }
                val refrigerator =
                    things.firstOrNull { it.type?.lowercase(Locale.getDefault())?.contains("fridge") == true }
                alwaysOn?.let { primaryThings.add(it) }
                hvac?.let { primaryThings.add(it) }
                refrigerator?.let { primaryThings.add(it) }

                primaryThings.addAll(things
                    .filterCurrentlyAssociatedWithASource()
                    .filterNot {
                        primaryThings.contains(it) ||
                                it.category == ThingCategoryConstants.device.name
                    })

                // The whole-home aggregate is published to AppState under the matching fuel as a
                // side effect of every getThings call, which also means every getUsage call.
                val wholeHomeThing = things.wholeHomeAggregate(fuelType)
                when (fuelType) {
                    FuelType.ELECTRICITY -> {
                        AppState.setWholeHomeThingElectric(wholeHomeThing)
                    }
                    FuelType.GAS -> {
                        AppState.setWholeHomeThingGas(wholeHomeThing)
                    }
                }
                // The final list drops things with no minimum granularity, the whole-home thing
                // itself (matched by uuid) and meters, and it is returned next to the whole-home
                // thing.
                primaryThings.filter { it.minimumGranularityType != null }
                    .filterNot { it.uuid == wholeHomeThing.uuid }
                    .filterNot { it.isMeter() }
                    .let { Things(wholeHomeThing, it) }
            }
    }

    /**
     * Runs eight queries in parallel and combines them into one UsageScreen stored in usageScreen.
     * The zip list order is what the casts below read: 0 bar graph usage, 1 period usage, 2
     * target, 3 things, 4 weather, 5 bill aggregate, 6 previous-year usage, 7 thing types.
     * Reordering the list breaks the casts.
     */
    fun getUsage(requests: CurrentRequests, showCost: Boolean) {
        val usageRequest = getUsageFromDbUseCase(repository, requests.barGraphRequest)
        val summedUpUsageRequest = getUsageFromDbUseCase(repository, requests.periodRequest)
        val billAggregate = getUsageFromDbUseCase(repository, requests.periodRequest)
        // For a month period, this asks for the same month one year earlier. For a bill period, it
        // shifts both ends back 12 months and asks for daily records, which are summed into one
        // cycle total further down. Other intervals get an empty map.
        val billDissagRequest = when (requests.periodRequest.interval) {
            IntervalConstants.month -> getUsageFromDbUseCase(
                repository, requests.periodRequest.copy(
                    startDate = requests.periodRequest.startDate.toDateTime()
                        .minusMonths(12)
                        .toUsageDateFormat(),
                    endDate = requests.periodRequest.endDate.toDateTime()
                        .minusMonths(12)
                        .toUsageDateFormat()
                )
            )
            IntervalConstants.bill -> getUsageFromDbUseCase(
                repository, requests.periodRequest.copy(
                    interval = IntervalConstants.day,
                    startDate = requests.periodRequest.startDate.toDateTime()
                        .minusMonths(12)
                        .toUsageDateFormat(),
                    endDate = requests.periodRequest.endDate.toDateTime()
                        .minusMonths(12)
                        .toUsageDateFormat()
                )
            )
            else -> Single.just(mapOf())
        }
        val thingTypes = getThingTypes(repository)
        // Both ends are truncated to the start of their day and sent as epoch millis with the bar
        // graph's interval.
        val weather = getWeatherUseCase.create(
            WeatherUsageRequest(
                startTime = requests.barGraphRequest.startDate
                    .toDateTime()
                    .withTimeAtStartOfDay()
                    .millis,
                endTime = requests.barGraphRequest.endDate
                    .toDateTime()
                    .withTimeAtStartOfDay()
                    .millis,
                interval = requests.barGraphRequest.interval

            )
        )

        Single.zip(
            mutableListOf(
                usageRequest,
                summedUpUsageRequest,
                getUsageTargetUseCase.create(
                    fuelType.value,
                    requests.periodRequest.interval.granularity
                ),
                getThings(),
                weather,
                billAggregate,
                billDissagRequest,
                thingTypes
            )
        ) { items ->
            val things = items[3] as Things
            val wholeHomeThing = things.wholeHome

            // Adding an empty whole-home entry guarantees that the getValue calls below find the
            // key. Day bars first merge cost containers by rate group id, and the template then
            // fills any missing slots across the bar graph range.
            val usageData = (items[0] as Map<DomainThing, List<DomainUsage>>)
                .addIfMissing(wholeHomeThing, listOf())
                .let { usageMap ->
                    if (requests.barGraphRequest.interval == IntervalConstants.day) {
                        usageMap.mapValues { it.value.mergeCostContainersByRateGroupId() }
                    } else {
                        usageMap
                    }.fillWithTemplateIfEmpty(
                        requests.barGraphRequest.interval,
                        DateRange(
                            requests.barGraphRequest.startDate.toDateTime(),
                            requests.barGraphRequest.endDate.toDateTime()
                        )
                    )
                }
            val target = items[2] as UsageTarget
            // An unset target is passed to the bar builders as 0.0.
            val targetValue = if (target.isSet) {
                target.targetValue
            } else {
                0.0
            }
            val bars = usageData
                .getValue(wholeHomeThing)
                .toBars(requests.periodRequest, targetValue, showCost)
            val dissag = ArrayList<Pair<DomainThing, List<BarStack>>>()
            // Every thing other than whole-home gets its own bars, built against the whole-home
            // series.
            usageData
                .filter { it.key != wholeHomeThing }
                .forEach {
                    dissag.add(
                        Pair(
                            it.key,
                            it.value.toDissagBars(
                                requests.periodRequest,
                                targetValue,
                                usageData.getValue(wholeHomeThing),
                                showCost
                            )
                        )
                    )
                }
            val dissagMap = dissag.toMap()

            // After templating over the period range, the first record stands for each thing's
            // total for the period.
            val summedPeriods = (items[1] as Map<DomainThing, List<DomainUsage>>)
                .addIfMissing(wholeHomeThing, listOf())
                .fillWithTemplateIfEmpty(
                    requests.periodRequest.interval,
                    DateRange(
                        requests.periodRequest.startDate.toDateTime(),
                        requests.periodRequest.endDate.toDateTime()
                    )
                )
                .mapValues { it.value.first() }
            val localWeather = items[4] as List<Weather>

            // Only whole-home is kept, reduced to the first record of its templated period.
            val billAggregateData = (items[5] as Map<DomainThing, List<DomainUsage>>)
                .addIfMissing(wholeHomeThing, listOf())
                .filter { it.key == things.wholeHome }
                .mapValues {
                    it.value.fillWithTemplateIfEmpty(
                        requests.periodRequest.interval,
                        DateRange(
                            requests.periodRequest.startDate.toDateTime(),
                            requests.periodRequest.endDate.toDateTime()
                        ),
                        thing = it.key
                    ).first()
                }

            // A month comparison keeps the first templated record of last year's whole-home data.
            val billDissagPeriods: Map<DomainThing, DomainUsage> = if (requests.periodRequest.interval == IntervalConstants.month) {
                (items[6] as Map<DomainThing, List<DomainUsage>>).addIfMissing(wholeHomeThing, listOf())
                    .filter { it.key == things.wholeHome }
                    .mapValues { it.value.fillWithTemplateIfEmpty(
                        requests.periodRequest.interval,
                        DateRange(
                            requests.periodRequest.startDate.toDateTime(),
                            requests.periodRequest.endDate.toDateTime()
                        ),
                        thing = it.key
                    ).first() }
            } else if (requests.periodRequest.interval == IntervalConstants.bill) {
                (items[6] as Map<DomainThing, List<DomainUsage>>)
                    .addIfMissing(wholeHomeThing, listOf())
                    .filter { it.key == things.wholeHome }
                    .mapValues { usageMap ->
                        usageMap.value.fillWithTemplateIfEmpty(
                            requests.periodRequest.interval,
                            DateRange(
                                requests.periodRequest.startDate.toDateTime(),
                                requests.periodRequest.endDate.toDateTime()
                            ),
                            thing = usageMap.key
                        )
                    }
                    .mapValues { usage ->
                        val billTotal = usage.value.mapNotNull { it.totalUnit }.takeIf { it.isNotEmpty() }?.sum()

                        usage.value.first().copy(
                            totalUnit = billTotal
                        )
                    }
            } else {
                mapOf()
            }

            val thingTypesRequest = items[7] as List<DomainThingType>
            UsageScreen(
                usageData,
                bars,
                dissagMap,
                getBreakdownList(summedPeriods),
                things,
                thingTypesRequest,
                localWeather,
                billAggregateData,
                billDissagPeriods,
                target
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .execute { copy(usageScreen = it) }
    }

    /**
     * Keeps entries that have a total, plus the whole-home meter even without one, sorted by total
     * with the largest first. Nulls sort as the smallest value, so totals 5.0, null and 8.0 come
     * out as 8.0, 5.0, null. associate keeps that order in the returned map.
     */
    private fun getBreakdownList(breakdownData: Map<DomainThing, DomainUsage>): Map<DomainThing, DomainUsage> {
        return breakdownData.entries
            .filter {
                when {
                    it.value.totalUnit != null -> true
                    it.value.thing.category == ThingCategoryConstants.wholeHomeMeter.name -> true
                    else -> false
                }
            }
            .sortedByDescending { it.value.totalUnit }
            .associate { it.key to it.value }
    }

    private fun handleLiveMinuteSummationEvent(liveMinuteSummationEvent: LiveMinuteSummationEvent) {
        setState { LiveMinuteSummationUpdater(liveMinuteSummationEvent)(this) }
    }

    internal fun getWholeHomeDialData() {
        dialDisposable.clear()
        withState(this) {
            WholeHomeDialDataLoader(this)(it)
        }
    }

    /**
     * Spreads a day's hourly records over 1440 one-minute records, each record covering 60 minutes,
     * so minute 130 reads record 130 / 60 = 2. An hour past the last record (one not yet read)
     * reads as a null total. The list must be non-empty (first() throws).
     */
    internal fun List<DomainUsage>.splitToMinutes(fuelType: FuelType): List<DomainUsage> {
        val transform = mutableListOf<DomainUsage>()
        val startTime = first().startTime
        val minutesPerUsage = 60
        for (x in 0 until minutesInDay) {
            // Minute x reads the hourly record x / 60 and is given the first record's start time
            // plus x minutes.
            val usage = getOrElse(x / minutesPerUsage) { DomainUsage(thing = first().thing, startTime = startTime, totalUnit = null) }
            transform.add(
                usage.copy(
                    startTime = startTime.toDateTime().plusMinutes(x).toUsageDateFormat(),
                    totalUnit = when (fuelType.value) {
                        // Electricity totals are multiplied by 1000, and other fuels keep their
                        // value. In both branches a null total becomes 0.0.
                        FuelType.ELECTRICITY.value -> (usage.totalUnit ?: 0.0) * 1000
                        else -> usage.totalUnit ?: 0.0
                    }
                )
            )
        }

        return transform
    }

    /**
     * A null thing leaves the state untouched.
     */
    internal fun getActiveThingDialData(domainThing: DomainThing?) {
        withState { state ->
            domainThing?.let { ActiveThingDialDataReducer(this, it)(state) }
        }
    }

    /**
     * Each tap handler hands the current state to a reducer. Any change those reducers make to
     * currentRequests triggers a new getUsage through the subscription set up in init().
     */
    fun onDayTapped() {
        setState { OnDayTappedReducer(this) }
    }

    fun onWeekTapped() {
        setState { OnWeekTappedReducer(this) }
    }

    fun onMonthTapped() {
        setState { OnMonthTappedReducer(this) }
    }

    fun onBillTapped() {
        setState { BillTappedUpdate(this) }
    }

    fun onForwardTapped() {
        setState { OnForwardTappedReducer(this) }
    }

    /**
     * Steps the period back one unit of its granularity, unless the new start would fall before
     * the earliest stored record for that interval. In that case, an equal copy of the state is
     * returned. With no current requests, the state is returned unchanged.
     */
    fun onBackTapped() {
        // The bar graph moves only when the new period would start before the graph's window. For
        // example, with an 8-day graph, stepping the day back inside those 8 days leaves the graph
        // where it is, and stepping to a day before the window also shifts the graph back one day.
        fun shouldMoveBarGraph(periodRequest: BrainStemUsageRequest, barGraphRequest: BrainStemUsageRequest): Boolean =
            periodRequest.startDate.toDateTime().isBefore(barGraphRequest.startDate.toDateTime())

        setState {
            copy(loading = true)
            currentRequests()?.let { requests ->
                when (requests.periodRequest.interval.granularity) {
                    GranularityTypeConstants.DAY.key -> {
                        val periodRequest = requests.periodRequest.backwardByDay()
                        // Stepping back stops once the new period would start before the earliest
                        // stored record. Until the earliest record times have loaded and hold this
                        // interval, there is no such limit.
                        if (!periodRequest.startTimeTooFarBack(earliestUsageRecordDateTimes[IntervalConstants.day])) {
                            if (shouldMoveBarGraph(periodRequest, requests.barGraphRequest)) {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest.backwardByDay())))
                            } else {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest)))
                            }
                        } else {
                            copy()
                        }
                    }
                    GranularityTypeConstants.WEEK.key -> {
                        val periodRequest = requests.periodRequest.backwardByWeek()
                        if (!periodRequest.startTimeTooFarBack(earliestUsageRecordDateTimes[IntervalConstants.week])) {
                            if (shouldMoveBarGraph(periodRequest, requests.barGraphRequest)) {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest.backwardByWeek())))
                            } else {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest)))
                            }
                        } else {
                            copy()
                        }
                    }
                    GranularityTypeConstants.MONTH.key -> {
                        val periodRequest = requests.periodRequest.backwardByMonth()
                        if (!periodRequest.startTimeTooFarBack(earliestUsageRecordDateTimes[IntervalConstants.month])) {
                            if (shouldMoveBarGraph(periodRequest, requests.barGraphRequest)) {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest.backwardByMonth())))
                            } else {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest)))
                            }
                        } else {
                            copy()
                        }
                    }
                    GranularityTypeConstants.BILLING_PERIOD.key -> {
                        // Needs billing cycles to be loaded, because the !! throws when
                        // billingCyclePeriods holds no value.
                        val billingCycles = billingCyclePeriods()!!
                        val periodIndex = billingCycles.indexOfFirst { it.start == requests.periodRequest.startDate }
                        // At the first cycle the previous cycle is the first one, so the period
                        // stays. The current period's start must match a cycle start exactly.
                        val previousCycle = billingCycles[(periodIndex - 1).coerceAtLeast(0)]
                        val periodRequest = requests.periodRequest.withBillCycle(previousCycle)
                        // A cycle end can equal the bar graph end, or the bar graph end minus one
                        // day, since the default bill bar graph end was stored as the cycle end
                        // plus one day.
                        val barGraphIndex = billingCycles.indexOfFirst {
                            it.end == requests.barGraphRequest.endDate ||
                                    it.end == requests.barGraphRequest.endDate.toDateTime()
                                .minusDays(1)
                                .toUsageDateFormat()
                        }
                        val previousBarGraphCycle = billingCycles[(barGraphIndex - 1).coerceAtLeast(0)]
                        // The graph becomes the window from the new period's cycle start to the
                        // end of the cycle before the current graph end. For example, with cycles
                        // c0 to c7, the period at c2 and the graph ending at c7, the period
                        // becomes c1 and the graph runs from c1 to the end of c6.
                        val barGraphRequest = requests.barGraphRequest.backwardByBillCycle(previousCycle, previousBarGraphCycle)
                        if (!periodRequest.startTimeTooFarBack(earliestUsageRecordDateTimes[IntervalConstants.bill])) {
                            if (shouldMoveBarGraph(periodRequest, requests.barGraphRequest)) {
                                copy(currentRequests = Success(requests.copy(periodRequest, barGraphRequest)))
                            } else {
                                copy(currentRequests = Success(requests.copy(periodRequest, requests.barGraphRequest)))
                            }
                        } else {
                            copy()
                        }
                    }
                    else -> this
                }
            } ?: this
        }
    }

    fun onFilterTapped() {
        setState { OnFilterTappedReducer(this) }
    }

    fun onFilterSelected(domainThing: DomainThing) {
        setState { OnFilterSelectedReducer(domainThing)(this) }
    }

    fun clearFilterSelected() {
        setState { ClearFilterSelectedReducer(this) }
    }

    fun disableWeather() {
        setState { DisableWeatherReducer(this) }
    }

    fun onWeatherTapped() {
        setState { OnWeatherTappedReducer(this) }
    }

    fun enableRTG(enable: Boolean) {
        setState { EnableRtgReducer(enable)(this) }
    }

    /**
     * Writes the negated cost flag to preferences, tracks which unit was switched to, and stores
     * the new flag. showCost must already hold a value, because the !! throws otherwise.
     */
    fun onCostTapped() {
        setState {
            NonVolatileSharedPreferences().saveCostEnabled(AppState.context, !showCost()!!)
            val showCostEnabled = !showCost()!!
            if (!showCostEnabled) {
                StatTracker.track(fuelType.eventTag(), "unitdollartoggle_unit")
            } else {
                StatTracker.track(fuelType.eventTag(), "unitdollartoggle_dollar")
            }
            copy(showCost = Success(showCostEnabled))
        }
    }

    /**
     * On devices that are not TOU-capable, the tap does nothing.
     */
    fun onUsageTargetIconTapped() {
        if (AppState.isTouCapable()) {
            setState { OnUsageTargetIconTappedReducer(this) }
        }
    }

    /**
     * Tapping a bar opens a period for it. Interval-granularity bars change nothing. A bill bar
     * selects the cycle whose start equals the bar's start, and no match gives index −1, which
     * throws. Any other bar becomes a period of the current period's interval through
     * toPeriodRequest.
     */
    fun onBarTouched(usage: DomainUsage) {
        setState {
            copy(loading = true)
            val requests = currentRequests()!!
            when (requests.barGraphRequest.interval.granularity) {
                GranularityTypeConstants.INTERVAL.key -> copy()
                GranularityTypeConstants.BILLING_PERIOD.key -> {
                    val billingCycles = billingCyclePeriods()!!
                    val index = billingCycles.indexOfFirst { it.start == usage.startTime }
                    copy(
                        currentRequests = Success(
                            requests.copy(
                                periodRequest = defaultBillPeriodRequest.copy(
                                    endDate = billingCycles[index].end,
                                    startDate = billingCycles[index].start,
                                    fuelTypeId = fuelType.value
                                )
                            )
                        )
                    )
                }
                else -> copy(
                    currentRequests = Success(
                        requests.copy(periodRequest = toPeriodRequest(usage, requests.periodRequest.interval))
                    )
                )
            }
        }
    }

    /**
     * Both intervals are queried and the zip waits for both. The result is true when either the
     * day or the month data holds a non-null record.
     */
    fun hasAnyHistoricalData(): Single<Boolean> {
        return hasAnyNotNull(repository, IntervalConstants.day)
            .zipWith(hasAnyNotNull(repository, IntervalConstants.month))
            .map { it.first || it.second }
    }

    /**
     * As with hasAnyHistoricalData, the result is true when either the day or the month data
     * contains a negative value.
     */
    fun hasAnyNegativeData(): Single<Boolean> {
        return com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyNegativeData(repository, IntervalConstants.day)
            .zipWith(com.dordavio.blueprint.rewrite.mvi.usage.domain.hasAnyNegativeData(repository, IntervalConstants.month))
            .map { it.first || it.second }
    }

    /**
     * Exposes setState and disposeOnClear to the handler and reducer helpers that receive this
     * view model.
     */
    internal fun updateState(reducer: UsageScreenState.() -> UsageScreenState) = setState(reducer)

    internal fun clearWithViewModel(disposable: Disposable) = disposable.disposeOnClear()

    /** With the real-time graph off, its flag holds false. */
    private fun UsageScreenState.rtgDisabledReducer() = copy(enableRTG = Success(false))

    /**
     * The fuel type comes from the fragment argument "fuelTypeId". A missing argument defaults to
     * electricity, and any value other than gas also maps to electricity. An activity context
     * always gets electricity. Every dependency is injected with Koin from the fragment or the
     * activity, and these two branches cover every ViewModelContext subtype, so the when needs no
     * else.
     */
    companion object : MvRxViewModelFactory<BrainStemUsageViewModel, UsageScreenState> {
        override fun create(viewModelContext: ViewModelContext, state: UsageScreenState): BrainStemUsageViewModel {
            return BrainStemUsageViewModel(
                state,
                fuelType = when (viewModelContext) {
                    is FragmentViewModelContext -> {
                        when (viewModelContext.fragment.arguments?.getInt("fuelTypeId", FuelType.ELECTRICITY.value)) {
                            FuelType.GAS.value -> FuelType.GAS
                            else -> FuelType.ELECTRICITY
                        }
                    }
                    else -> FuelType.ELECTRICITY
                },
                repository = when (viewModelContext) {
                    is FragmentViewModelContext -> {
                        viewModelContext.fragment.inject<UsageRepository>().value
                    }
                    is ActivityViewModelContext -> {
                        viewModelContext.activity.inject<UsageRepository>().value
                    }
                },
                getUsageTargetUseCase = when (viewModelContext) {
                    is FragmentViewModelContext -> {
                        viewModelContext.fragment.inject<GetUsageTargetUseCase>().value
                    }
                    is ActivityViewModelContext -> {
                        viewModelContext.activity.inject<GetUsageTargetUseCase>().value
                    }
                },
                getWeatherUseCase = when (viewModelContext) {
                    is FragmentViewModelContext -> {
                        viewModelContext.fragment.inject<GetWeatherUseCase>().value
                    }
                    is ActivityViewModelContext -> {
                        viewModelContext.activity.inject<GetWeatherUseCase>().value
                    }
                },
                getBillingCyclesFromLocalDbUseCase = when (viewModelContext) {
                    is FragmentViewModelContext -> {
                        viewModelContext.fragment.inject<GetBillingCyclesFromLocalDbUseCase>().value
                    }
                    is ActivityViewModelContext -> {
                        viewModelContext.activity.inject<GetBillingCyclesFromLocalDbUseCase>().value
                    }
                }
            )
        }
    }
}

const val alwaysOnFilter = "always on"
const val centralAcFilter = "central ac"
const val centralFurnaceFilter = "central furnace"
const val clampsFilter = "clamp"
const val fridgeFilter = "fridge"
const val hvacFilter = "hvac"
const val plugsFilter = "plug"

/**
 * Minutes to wait before the next consumption request is made
 */
private const val updateIntervalInMinutes = 2

/**
 * Counts include the current unit. Day spans 7 earlier days plus today, week spans 3 earlier weeks
 * plus the current one, and month reaches back 12 months to the start of that month.
 */
private const val numDaysInBarGraph = 8
private const val numWeeksInBarGraph = 4
private const val numMonthsInBarGraph = 13

/**
 * Top-level vals are evaluated once, when this file's properties are first initialized, so their
 * dates are fixed at that moment. defaultDayPeriodRequest(), by contrast, builds a new request on
 * every call. Through that copy, the week and month period requests inherit the meter grouping.
 */
internal val defaultWeekPeriodRequest =
    defaultDayPeriodRequest().copy(
        startDate = DateTime.now().startOfWeek().toUsageDateFormat(),
        endDate = DateTime.now().endOfWeek().toUsageDateFormat(),
        interval = IntervalConstants.week
    )

val defaultMonthPeriodRequest =
    defaultDayPeriodRequest().copy(
        startDate = DateTime.now().startOfMonth().toUsageDateFormat(),
        endDate = DateTime.now().endOfMonth().toUsageDateFormat(),
        interval = IntervalConstants.month
    )

/**
 * Rewritten when billing cycles load. Until then it keeps the day request's dates with the bill
 * interval.
 */
internal var defaultBillPeriodRequest = defaultDayPeriodRequest().copy(interval = IntervalConstants.bill)

/**
 * The window runs from the start of the day seven days back to the end of today. Unlike the period
 * requests, it carries no meter grouping.
 */
internal val defaultDayBarGraphRequest = BrainStemUsageRequest(
    customerId = DordavioApp.currentCustomerId,
    customerSiteId = DordavioApp.siteId,
    serviceNetworkId = PowerCore.apiClient().serviceNetworkId,
    interval = IntervalConstants.day,
    endDate = DateTime.now().endOfDay().toUsageDateFormat(),
    startDate = DateTime.now()
            .minusDays(numDaysInBarGraph - 1)
            .withTimeAtStartOfDay()
            .toUsageDateFormat(),
    includeCalculated = true
)

internal val defaultWeekBarGraphRequest =
    defaultDayBarGraphRequest.copy(
        startDate = DateTime.now().minusWeeks(numWeeksInBarGraph - 1)
                .startOfWeek().toUsageDateFormat(),
        endDate = DateTime.now().endOfWeek().toUsageDateFormat(),
        interval = IntervalConstants.week
    )

internal val defaultMonthBarGraphRequest =
    defaultDayBarGraphRequest.copy(
        startDate = DateTime.now().minusMonths(numMonthsInBarGraph - 1)
                .startOfMonth().toUsageDateFormat(),
        endDate = DateTime.now().endOfMonth().toUsageDateFormat(),
        interval = IntervalConstants.month
    )

/**
 * Rewritten, like defaultBillPeriodRequest, by the billingCyclePeriods subscription, and until
 * then it keeps the day graph's dates.
 */
internal var defaultBillBarGraphRequest = defaultDayBarGraphRequest.copy(interval = IntervalConstants.bill)

/**
 * Reads AppState.defaultDailyRequestStartTime on every call and spans from that time to the end of
 * its day, with the meter grouping and calculated values included.
 */
internal fun defaultDayPeriodRequest() = BrainStemUsageRequest(
    customerId = DordavioApp.currentCustomerId,
    customerSiteId = DordavioApp.siteId,
    serviceNetworkId = PowerCore.apiClient().serviceNetworkId,
    interval = IntervalConstants.day,
    startDate = AppState.defaultDailyRequestStartTime.toUsageDateFormat(),
    endDate = AppState.defaultDailyRequestStartTime.endOfDay().toUsageDateFormat(),
    groups = defaultMeterGrouping(),
    includeCalculated = true
)

// Utility Functions

fun BrainStemUsageRequest.forwardByDay() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusDays(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusDays(1).endOfDay().toUsageDateFormat()
        )

/**
 * Both ends move exactly seven days without snapping, so a window that started on a week boundary
 * stays on one.
 */
fun BrainStemUsageRequest.forwardByWeek() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusWeeks(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusWeeks(1).toUsageDateFormat()
        )

/**
 * The end is snapped to the end of its month after the shift, since Joda clamps to the last valid
 * day: Feb 28 plus one month would otherwise end March on the 28th.
 */
fun BrainStemUsageRequest.forwardByMonth() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .plusMonths(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .plusMonths(1).endOfMonth().toUsageDateFormat()
        )

/**
 * The start comes from the first cycle and the end from the second, so the window can span several
 * cycles.
 */
fun BrainStemUsageRequest.forwardByBillCycle(
        startBillingCycle: BillingCycle,
        endBillingCycle: BillingCycle
) =
    this.copy(
            startDate = startBillingCycle.start,
            endDate = endBillingCycle.end
    )

/**
 * The end is snapped to the end of the day after the shift, so the window keeps covering the full
 * day.
 */
fun BrainStemUsageRequest.backwardByDay() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusDays(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusDays(1).endOfDay().toUsageDateFormat()
        )

fun BrainStemUsageRequest.backwardByWeek() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusWeeks(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusWeeks(1).toUsageDateFormat()
        )

/**
 * As when moving forward, the end is snapped to the end of its month. For example, a February end
 * on the 28th minus one month gives January 28, which is snapped to January 31.
 */
fun BrainStemUsageRequest.backwardByMonth() =
        this.copy(
                startDate = this.startDate.toDateTime()
                        .minusMonths(1).toUsageDateFormat(),
                endDate = this.endDate.toDateTime()
                        .minusMonths(1).endOfMonth().toUsageDateFormat()
        )

/**
 * The new start comes from the first cycle and the new end from the second, so the graph end moves
 * to an earlier cycle's end.
 */
fun BrainStemUsageRequest.backwardByBillCycle(
        startBillingCycle: BillingCycle,
        endBillingCycle: BillingCycle
) =
        this.copy(
                startDate = startBillingCycle.start,
                endDate = endBillingCycle.end
        )

/**
 * The request covers exactly that one cycle, using its start and end strings as stored.
 */
fun BrainStemUsageRequest.withBillCycle(newBillCycle: BillingCycle) =
        this.copy(
                startDate = newBillCycle.start,
                endDate = newBillCycle.end
        )

/**
 * Strictly before, so a start equal to the limit is allowed; no limit (null) allows any start.
 */
fun BrainStemUsageRequest.startTimeTooFarBack(earliestDateTimeAllowed: DateTime?) =
        earliestDateTimeAllowed != null && this.startDate.toDateTime()
                .isBefore(earliestDateTimeAllowed)
