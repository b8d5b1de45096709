/*
 * Holds the immutable state of the usage screen for the MvRx framework, which produces new
 * instances via copy() and hands them to views. Almost every field is wrapped in Async, so a view
 * can tell Uninitialized, Loading, Success and Fail apart for each data set. Flags such as
 * showWeather, enableRTG and showCost begin as Success(false) rather than Uninitialized.
 * hasNavigated is declared var, so it can be changed on an instance without a copy.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.widgets.RealTimeDataPoint
import kotlin.Pair

/**
 * A default argument is evaluated only when a constructor call omits that parameter, so
 * AppState.isTouCapable() is read at first construction. copy() passes every current value, so
 * touEnabled then keeps that result. enableFilters starts as Success(Pair(false,
 * Interval(MINUTE.key))).
 */
data class UsageScreenState(
        val usageScreen: Async<UsageScreen> = Uninitialized,
        val enableFilters: Async<Pair<Boolean, Interval>> = Success(Pair(false, Interval(GranularityTypeConstants.MINUTE.key))),
        val billingCyclePeriods: Async<List<BillingCycle>> = Uninitialized,
        val activeFilter: Async<DomainThing> = Uninitialized,
        var hasNavigated: Boolean = false,
        val showWeather: Async<Boolean> = Success(false),
        val dialData: Async<List<DomainUsage>> = Uninitialized,
        val rtgData: Async<ArrayList<RealTimeDataPoint>> = Uninitialized,
        val minuteSummationData: Async<MinuteSummationData> = Uninitialized,
        val enableRTG: Async<Boolean> = Success(false),
        val showCost: Async<Boolean> = Success(false),
        val touEnabled: Async<Boolean> = Success(AppState.isTouCapable()),
        val activeThingDialData: Async<Pair<List<DomainUsage>, DomainThing>> = Uninitialized,
        val hideDial: Async<Boolean> = Success(false),
        val currentRequests: Async<CurrentRequests> = Uninitialized,
        val loading: Boolean = false,
        val loadingDataSet: Async<Any> = Uninitialized,
        val thingsRequestSet: Async<Any> = Uninitialized,
        val alwaysOnTotal: Async<Pair<DomainThing, Double>> = Uninitialized,
        val billTapped: Boolean = false,
        val weatherToUsageUIFirstRun: Async<Boolean> = Uninitialized
) : MvRxState
