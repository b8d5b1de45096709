/*
 * One shared exception object for a start time not before the end time.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

object InvalidRequestTimesException : IllegalArgumentException("The start time must be before the end time")
