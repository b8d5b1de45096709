/*
 * A two-label switch. setShowCost sets which label is selected, and setFuelType sets the text of
 * the unit label.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

/** The unit and cost switch: the fuel's unit on one side, the currency on the other, the shown one selected. */
class UnitToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val textUnit: TextView
    private val textCost: TextView

    init {
        // The layout is inflated into this view itself, so both labels looked up below must be
        // part of that layout.
        inflate(context, R.layout.layout_unit_toggle, this)
        textUnit = findViewById(R.id.textUnit)
        textCost = findViewById(R.id.textCost)
        // Starts with the unit side selected until a caller asks for cost.
        setShowCost(false)
    }

    fun setFuelType(fuelType: FuelType) {
        // Any fuel other than gas shows kWh, so a new fuel type falls into that branch.
        textUnit.text = if (fuelType == FuelType.GAS) "CCF" else "kWh"
    }

    fun setShowCost(showCost: Boolean) {
        // Exactly one label is selected at any time: true selects the cost label, false the unit
        // label.
        textUnit.isSelected = !showCost
        textCost.isSelected = showCost
    }
}
