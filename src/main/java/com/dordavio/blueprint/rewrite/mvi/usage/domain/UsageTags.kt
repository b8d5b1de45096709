/*
 * Exhaustive when: adding a FuelType entry fails compilation until it gets a tag.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

/** The analytics tag of the fuel's usage screen. */
fun FuelType.eventTag(): String = when (this) {
    FuelType.ELECTRICITY -> "electricityusage"
    FuelType.GAS -> "gasusage"
}
