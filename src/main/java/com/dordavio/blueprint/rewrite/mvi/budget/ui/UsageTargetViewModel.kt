/*
 * Loads a usage target together with last month's usage and the same month's usage a year earlier
 * for one fuel type, and publishes all three as one async value in MvRx state. getUsageTarget zips
 * three Singles, reduces each usage map to one usage per thing, and stores the running result in
 * usageTargetSetup. The companion factory gets the repository and the use case from Koin through
 * the hosting fragment or activity. The two top-level requests fix the shifted date ranges that
 * the usage queries use.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import com.airbnb.mvrx.ActivityViewModelContext
import com.airbnb.mvrx.BaseMvRxViewModel
import com.airbnb.mvrx.FragmentViewModelContext
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.dordavio.blueprint.BuildConfig
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageFromDbUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.defaultMonthPeriodRequest
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject

/**
 * debugMode follows BuildConfig.DEBUG, so MvRx's debug checks run only in debug builds.
 */
class UsageTargetViewModel(initialState: UsageTargetViewState = UsageTargetViewState(),
                           private val repository: UsageRepository,
                           private val getUsageTargetUseCase: GetUsageTargetUseCase) : BaseMvRxViewModel<UsageTargetViewState>(initialState, debugMode = BuildConfig.DEBUG) {

    /**
     * Work runs on the IO scheduler and results land on the main thread; execute moves usageTargetSetup
     * through Loading, then Success or Fail.
     */
    fun getUsageTarget(fuelType: FuelType) {
        // Order matters here because the zipper reads results by index: 0 is the target, 1 is last
        // month's usage and 2 is the same month last year.
        val singles = mutableListOf(
                getUsageTargetUseCase.create(fuelType.value, IntervalConstants.month.granularity),
                getUsageFromDbUseCase(repository, lastMonthRequest),
                getUsageFromDbUseCase(repository, thisMonthLastYearRequest)
        )
        // zip emits once all three Singles succeed; if any one of them fails, the whole Single
        // fails and the state becomes Fail.
        Single.zip(singles,
                Function<Array<Any>, UsageTargetSetupModel> {
                    // For each period keep only things with usages that include a primary meter of fuelType, taking the first usage
                    return@Function UsageTargetSetupModel(
                            usageTarget = it[0] as UsageTarget,
                            lastMonthUsage = { usages: Map<DomainThing, List<DomainUsage>> ->
                                val map = LinkedHashMap<DomainThing, List<DomainUsage>>()
                                for (entry in usages) {
                                    // Things with empty usage lists are dropped here, and the
                                    // filter below keeps only things with at least one matching
                                    // usage, so first() never runs on an empty list; the
                                    // LinkedHashMap keeps the source map's iteration order.
                                    if (entry.value.isNotEmpty()) map[entry.key] = entry.value
                                }
                                map
                            }(it[1] as Map<DomainThing, List<DomainUsage>>).filter { entry: Map.Entry<DomainThing, List<DomainUsage>> ->
                                entry.value.any { usage ->
                                    usage.thing.isPrimaryMeter && usage.thing.fuelTypeId == fuelType.value
                                }
                            }.mapValues { it.value.first() },
                            thisMonthLastYearUsage = { usages: Map<DomainThing, List<DomainUsage>> ->
                                val map = LinkedHashMap<DomainThing, List<DomainUsage>>()
                                for (entry in usages) {
                                    // This is the same reshaping as for last month: for example,
                                    // {A: [u1, u2], B: []} becomes {A: u1} when u1 or u2 is a
                                    // primary meter of fuelType, and {} otherwise.
                                    if (entry.value.isNotEmpty()) map[entry.key] = entry.value
                                }
                                map
                            }(it[2] as Map<DomainThing, List<DomainUsage>>).filter { entry: Map.Entry<DomainThing, List<DomainUsage>> ->
                                entry.value.any { usage ->
                                    usage.thing.isPrimaryMeter && usage.thing.fuelTypeId == fuelType.value
                                }
                            }.mapValues { it.value.first() }
                    )
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .execute { copy(usageTargetSetup = it) }
    }

    companion object : MvRxViewModelFactory<UsageTargetViewModel, UsageTargetViewState> {
        /**
         * MvRx calls this factory to build the view model with the state it supplies.
         */
        override fun create(viewModelContext: ViewModelContext, state: UsageTargetViewState): UsageTargetViewModel {
            // inject returns a Koin Lazy, and .value resolves it at once, so a missing definition
            // fails here when the view model is created.
            val getUsageTargetUseCase = when (viewModelContext) {
                is FragmentViewModelContext -> viewModelContext.fragment.inject<GetUsageTargetUseCase>()
                is ActivityViewModelContext -> viewModelContext.activity.inject<GetUsageTargetUseCase>()
            }.value

            // The repository is resolved the same way, from whichever host the context carries.
            val repo = when (viewModelContext) {
                is FragmentViewModelContext -> viewModelContext.fragment.inject<UsageRepository>()
                is ActivityViewModelContext -> viewModelContext.activity.inject<UsageRepository>()
            }.value

            return UsageTargetViewModel(state, repo, getUsageTargetUseCase)
        }
    }
}

/**
 * This top-level val is computed once, on first use; it moves both ends of
 * defaultMonthPeriodRequest back one month and keeps its other fields through copy.
 */
val lastMonthRequest = defaultMonthPeriodRequest.run {
    copy(
            startDate = startDate.toDateTime().minusMonths(1).toUsageDateFormat(),
            endDate = endDate.toDateTime().minusMonths(1).toUsageDateFormat()
    )
}

/**
 * This works like lastMonthRequest but goes twelve months back, giving this month's range one year
 * earlier.
 */
val thisMonthLastYearRequest = defaultMonthPeriodRequest.run {
    copy(
            startDate = startDate.toDateTime().minusMonths(12).toUsageDateFormat(),
            endDate = endDate.toDateTime().minusMonths(12).toUsageDateFormat()
    )
}
