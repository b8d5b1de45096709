/*
 * Bridges the Outcome success/fail type with exceptions and RxJava streams. Turning an Outcome
 * into an Observable or Single makes a Fail end the stream with an ErrorThrowable error instead of
 * emitting, while attempt goes the other way, wrapping a thrown Exception as Fail. The collection
 * and map helpers drop failures and unwrap the remaining data.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import io.reactivex.Observable
import io.reactivex.Single

fun Error.toThrowable() = ErrorThrowable(message, cause)

fun <T> Error.toOutcome(): Outcome<T> = Outcome.Fail(this)

/**
 * An ErrorThrowable converts straight back to its Error; any other Throwable is first wrapped in a
 * new ErrorThrowable that keeps its message and holds it as cause.
 */
fun <T> Throwable.toErrorOutcome(): Outcome<T> =
    if (this is ErrorThrowable) Outcome.Fail(this.toError()) else Outcome.Fail(ErrorThrowable(message, this).toError())

inline fun <T, A> Outcome<T>.map(mapFunction: (T) -> A): Outcome<A> =
    when (this) {
        is Outcome.Success -> Outcome.Success(mapFunction(data))
        is Outcome.Fail -> Outcome.Fail(error)
    }

fun <T> Outcome<T>.toDataObservable(): Observable<T> =
    when (this) {
        is Outcome.Success -> Observable.just(data)
        is Outcome.Fail -> Observable.error(error.toThrowable())
    }

/**
 * Unlike toDataObservable, a Success is emitted still wrapped as an Outcome.
 */
fun <T> Outcome<T>.toObservable(): Observable<Outcome<T>> =
    when (this) {
        is Outcome.Success -> Observable.just(this)
        is Outcome.Fail -> Observable.error(error.toThrowable())
    }

fun <T> Outcome<T>.toDataSingle(): Single<T> =
    when (this) {
        is Outcome.Success -> Single.just(data)
        is Outcome.Fail -> Single.error(error.toThrowable())
    }

fun <T> Outcome<T>.toSingle(): Single<Outcome<T>> =
    when (this) {
        is Outcome.Success -> Single.just(this)
        is Outcome.Fail -> Single.error(error.toThrowable())
    }

/**
 * flatMap turns a Fail inside the stream into the stream's own error, so a downstream
 * onErrorReturn sees it.
 */
fun <T> Single<Outcome<T>>.toDataSingle(): Single<T> = flatMap { it.toDataSingle() }

fun <T> Observable<Outcome<T>>.toDataObservable(): Observable<T> = flatMap { it.toDataObservable() }

inline fun <T> T.toOutcome(): Outcome<T> = Outcome.Success(this)

fun <T> Collection<Outcome<T>>.filterOutFailures(): List<Outcome<T>> =
    this.filter { it is Outcome.Success }

/**
 * The cast cannot fail because only Success values are left; an empty or all-failed collection
 * gives an empty list.
 */
fun <T> Collection<Outcome<T>>.getSuccessData(): List<T> =
    this.filterOutFailures().map { (it as Outcome.Success<T>).data }

fun <K, T> Map<K, Outcome<T>>.filterOutFailures(): Map<K, Outcome<T>> =
    this.filter { it.value is Outcome.Success }

fun <K, T> Map<K, Outcome<T>>.getSuccessData(): Map<K, T> =
    filterOutFailures().mapValues { (it.value as Outcome.Success<T>).data }

/**
 * Only Exception is caught, so Throwables that are not Exceptions still propagate out of attempt.
 */
inline fun <T> attempt(f: () -> T): Outcome<T> =
    try {
        f().toOutcome()
    } catch (e: Exception) {
        e.toErrorOutcome()
    }

/**
 * Any failure is replaced by an Error whose message is always "Transformation Error" and which
 * keeps only the original cause; a Success passes through unchanged.
 */
inline fun <T> attemptTransform(f: () -> T): Outcome<T> =
    attempt(f).run {
        when (this) {
            is Outcome.Fail -> Outcome.Fail(Error("Transformation Error", error.cause))
            else -> this
        }
    }
