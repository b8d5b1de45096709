/*
 * Reshapes badge text views: one helper fixes the height at two lines, the other inserts a line
 * break in front of the cost.
 */
package com.dordavio.blueprint.subscription

import android.widget.TextView

/**
 * Two lines tall even for a one-line text, so badges line up with those split at their cost.
 */
fun TextView.forceToTwoLines() {
    setLines(2)
}

/**
 * Puts the cost, from its first digit or currency sign on, on a line of its own.
 */
fun TextView.splitAtCost() {
    val value = text.toString()
    val costStart = value.indexOfFirst { it.isDigit() || Character.getType(it) == Character.CURRENCY_SYMBOL.toInt() }
    // A cost at index 0, or none at all, leaves the text unchanged. Plan 4.99 becomes Plan, a
    // newline, then 4.99.
    if (costStart > 0) text = value.substring(0, costStart).trimEnd() + "\n" + value.substring(costStart)
}
