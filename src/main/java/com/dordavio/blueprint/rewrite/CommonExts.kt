/*
 * Shared helpers for log tags, info logging, the current site id, the energy bridge check and
 * retries with growing delays. The Single retry converts to an Observable, reuses that retry logic
 * and converts back, so both behave alike.
 */
package com.dordavio.blueprint.rewrite

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.commons.logger.Log

import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

fun Any.tag(): String = TAG

fun logi(message: String) = Log.i("Blueprint", message)

fun logi(caller: Any, message: String) = Log.i(caller.TAG, message)

fun getSiteId(): Int = DordavioApp.siteId

/**
 * Errors are zipped with attempts 1 to RETRIES + 1. The fourth error gets attempt 4, which is
 * passed on and ends the stream.
 */
private const val RETRIES = 3

/** Resubscribes after an error up to three times, waiting 1, 2 and then 4 seconds. */
fun <T> Observable<T>.retryWithExponentialDelay(): Observable<T> =
    retryWhen { errors ->
        errors.zipWith(Observable.range(1, RETRIES + 1), { error: Throwable, attempt: Int -> error to attempt })
            .flatMap { (error, attempt) ->
                if (attempt > RETRIES) Observable.error(error)
                else Observable.timer(1L shl (attempt - 1), TimeUnit.SECONDS)
            }
    }

fun <T> Single<T>.retryWithExponentialDelay(): Single<T> = toObservable().retryWithExponentialDelay().singleOrError()

/** Whether the current site has an energy bridge. */
fun hasEnergyBridge(): Boolean = DordavioApp.getEnergyBridge() != null
