/*
 * Outcome carries success or failure as a value. ErrorThrowable carries the same message and cause
 * as a throwable, and toError turns it back into an Error.
 */
package com.dordavio.blueprint.rewrite.mvi.core

/** The result of a use case or data source: its data, or the Error that stopped it. */
sealed class Outcome<out T> {
    data class Success<T>(val data: T) : Outcome<T>()
    data class Fail<T>(val error: Error) : Outcome<T>()
}

data class Error(val message: String?, val cause: Throwable?)

class ErrorThrowable(message: String?, cause: Throwable?) : Throwable(message, cause) {
    fun toError() = Error(message, cause)
}

/** Marks the app's use cases. */
interface UseCase
