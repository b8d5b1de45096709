/*
 * Picks the temperature scale from the default locale's country; an empty country gives Celsius.
 */
package com.dordavio.blueprint.commons.units

import java.util.Locale

/** Fahrenheit in the US and its territories that use it, Celsius elsewhere. */
object UnitLocale {
    @JvmStatic
    fun usesCelsius(): Boolean = Locale.getDefault().country !in setOf("US", "LR", "MM", "BS", "BZ", "KY", "PW")
}
