/*
 * Loads a customer's things, billing cycles, rate interval types, rate groups and thing types by
 * building one RxJava Single per request and zipping them. The requests run in parallel on the io
 * scheduler, but only once the returned Single is subscribed. The fetched values are not returned:
 * the caller gets one success value when every request completes, or an error if any request
 * without a fallback fails.
 */
package com.dordavio.blueprint.rewrite.customer

import android.util.Log
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.billing.domain.FillBillingCyclesUseCase
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateGroupsRequest
import com.dordavio.blueprint.rewrite.mvi.usage.data.entities.BrainStemRateIntervalTypesRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.retrieveRateGroups
import com.dordavio.blueprint.rewrite.mvi.usage.domain.retrieveRateIntervalTypes
import com.dordavio.blueprint.rewrite.mvi.usage.domain.retrieveThingTypes
import com.dordavio.blueprint.rewrite.mvi.usage.domain.retrieveThings
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemCustomerFindRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class CustomerDataUtil(
    private val repository: UsageRepository,
    private val fillBillCycles: FillBillingCyclesUseCase
) {

    /**
     * Calling this fetches nothing; work starts when the returned Single is subscribed, and each
     * new subscription repeats all the requests.
     */
    fun fillAllCustomerData(): Single<Int> {
        // The customer, network and site ids are read when this method runs, so a later
        // subscription still uses the ids that were current at that call.
        val thingsSingle = retrieveThings(
            repository, BrainStemCustomerFindRequest(
                DordavioApp.getCurrentCustomerId(),
                PowerCore.apiClient().serviceNetworkId,
                DordavioApp.getSiteId(),
                defaultMeterGrouping()
            )
        )
            .doOnSuccess { Log.i("Fill Customer Things::", "Success") }
            .doOnError { it.printStackTrace() }

        // Billing cycles are the only source with a fallback: an error becomes an empty list
        // outcome, so it never fails the zip, while errors in the other sources do.
        val billCyclesSingle: Single<Outcome<List<BillingCycle>>> = fillBillCycles.create()
            .doOnSuccess { Log.i("Fill Billing Cycles::", "Success") }
            .doOnError { it.printStackTrace() }
            .onErrorReturnItem(emptyList<BillingCycle>().toOutcome())

        val rateIntervalTypesSingle = retrieveRateIntervalTypes(
            repository, BrainStemRateIntervalTypesRequest(
                PowerCore.apiClient().serviceNetworkId,
                DordavioApp.getCurrentCustomerId()
            ),
            true
        )
            .map {
                // TOU capability is not integrated, so it is always stored as disabled.
                AppState.isTouCapable = false

                // This write runs inside map on the io thread each time rate interval types load,
                // so the stored flag is reset to disabled after every successful fetch.
                NonVolatileSharedPreferences().storeTouEnabled(AppState.context, AppState.isTouCapable)

                // The list passes through unchanged; map is used here only for the side effect
                // above.
                it
            }
            .doOnSuccess { Log.i("Fill Rate Interval Types::", "Success") }
            .doOnError { it.printStackTrace() }

        val rateGroupsSingle = retrieveRateGroups(
            repository, BrainStemRateGroupsRequest(
                PowerCore.apiClient().serviceNetworkId,
                DordavioApp.getCurrentCustomerId()
            )
        )
            .doOnSuccess { Log.i("Fill Rate Groups::", "Success") }
            .doOnError { it.printStackTrace() }

        val thingTypesSingle: Single<List<DomainThingType>> = retrieveThingTypes(repository)
            .doOnSuccess { Log.i("Fill Thing Types::", "Success") }
            .doOnError { it.printStackTrace() }

        // zip subscribes every source, waits for all of them to succeed and emits the Int returned
        // by Log.i; the first error disposes the remaining sources and fails the result.
        return Single.zip(
            listOf(
                thingsSingle.subscribeOn(Schedulers.io()),
                billCyclesSingle.subscribeOn(Schedulers.io()),
                rateIntervalTypesSingle.subscribeOn(Schedulers.io()),
                rateGroupsSingle.subscribeOn(Schedulers.io()),
                billCyclesSingle.subscribeOn(Schedulers.io()),
                thingTypesSingle.subscribeOn(Schedulers.io())
            )
        ) { Log.i("Fill all customer data::", "Success") }
    }
}
