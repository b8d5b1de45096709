/*
 * Helpers for log tags, adding a map entry without overwriting, a service network check and a
 * fixed-delay retry for Singles. addIfMissing returns the same map when the key exists and a new
 * one otherwise. The retry zips errors with attempts 1 to times + 1: with times = 2, two errors
 * each wait delay and the third is rethrown.
 */
package com.dordavio.blueprint.rewrite

import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.core.Flavor
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/** The class name, as the log tag of the caller. */
val Any.TAG: String get() = javaClass.simpleName

/** This map with [key] → [value] added, unless [key] is already present. */
fun <K, V> Map<K, V>.addIfMissing(key: K, value: V): Map<K, V> = if (containsKey(key)) this else this + (key to value)

/** Whether the customer's service network is MidAmerican's. */
fun isMidamSNID(): Boolean = PowerCore.apiClient().serviceNetworkId == Flavor.MIDAMERICAN.serviceNetworkId

/**
 * Both parts are read on each call, so the result follows the current API client and site.
 */
fun isMidamWithNoEb(): Boolean = isMidamSNID() && !hasEnergyBridge()

/** Resubscribes up to [times] more times after an error, waiting [delay] before each. */
fun <T> Single<T>.retryWithDelay(times: Int, delay: Number, unit: TimeUnit): Single<T> =
    retryWhen { errors ->
        errors.zipWith(1..times + 1) { error: Throwable, attempt: Int -> error to attempt }
            .flatMap { (error, attempt) ->
                if (attempt > times) io.reactivex.Flowable.error(error)
                else io.reactivex.Flowable.timer(delay.toLong(), unit)
            }
    }
