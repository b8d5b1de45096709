/*
 * Rebuilds the tab menu from a list of fuel types, one tab per entry.
 */
package com.dordavio.blueprint.widget.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.Menu

import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The home screen's bottom tabs, one a fuel; each tab's item id is its fuel type id. */
class HomeBottomNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    fun setFuelTypes(fuelTypes: List<FuelType>) {
        // Clearing first makes repeated calls replace the tabs rather than add to them. Each
        // item's order is its list index, and any fuel but gas gets the electricity title.
        menu.clear()
        fuelTypes.forEachIndexed { order, fuelType ->
            val title = if (fuelType == FuelType.GAS) R.string.home_tab_gas else R.string.home_tab_electricity
            menu.add(Menu.NONE, fuelType.value, order, title)
        }
    }
}
