/*
 * A result type holding either a value or an exception; successOrNull keeps only the value.
 */
package com.dordavio.blueprint.rewrite.core.domain

sealed class Outcome<out T> {
    data class Success<out T>(val value: T) : Outcome<T>()
    data class Error(val e: Exception) : Outcome<Nothing>()
}

fun <T> Outcome<T>.successOrNull(): T? = (this as? Outcome.Success)?.value
