/*
 * Lists the supported fuels with a numeric value, unit abbreviation and short name.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

enum class FuelType(val value: Int, val unitAbbreviation: String, val shortName: String) {
    ELECTRICITY(1, "kWh", "electric"),
    GAS(2, "cf", "gas")
}
