package com.dordavio.blueprint

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.widget.navigation.HomeBottomNavigationView
import com.dordavio.blueprint.widget.navigation.NavigationTab

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val HOME_SCOPE_ID = "ScopeID:Home Activity"

/** The Koin scope of the home screen; its fragments' view models are declared in it. */
val homeModule = module {
    scope(named<HomeActivity>()) { }
}

/**
 * The home screen: a usage screen for electricity and, where the site has gas, one for gas, with
 * the bottom tabs switching between them.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments look the scope up when they are made, also when super.onCreate restores
        // them, so it is created first.
        getKoin().getOrCreateScope(HOME_SCOPE_ID, named<HomeActivity>())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val fuelTypes = if (DordavioApp.getSite()?.hasGas() == true) listOf(FuelType.ELECTRICITY, FuelType.GAS) else listOf(FuelType.ELECTRICITY)
        val tabs = findViewById<HomeBottomNavigationView>(R.id.tabs)
        tabs.setFuelTypes(fuelTypes)
        tabs.setOnNavigationItemSelectedListener { item ->
            NavigationTab.setSelected(fuelTypes.indexOfFirst { it.value == item.itemId })
            showUsage(item.itemId)
            true
        }
        // Selecting the tab shows its usage screen.
        tabs.selectedItemId = fuelTypes.getOrElse(NavigationTab.getSelected()) { fuelTypes[0] }.value
    }

    /** Shows the usage screen of the fuel, made on first use, and hides the others. */
    private fun showUsage(fuelTypeId: Int) {
        val tag = "$KEY_FUEL_TYPE_ID:$fuelTypeId"
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.tag != tag }.forEach { transaction.hide(it) }
        val shown = supportFragmentManager.findFragmentByTag(tag)
        if (shown == null) transaction.add(R.id.container, usageFragment(fuelTypeId), tag) else transaction.show(shown)
        transaction.commitNow()
    }

    /** The usage screen for a fuel type id (1 electricity, 2 gas). */
    private fun usageFragment(fuelTypeId: Int): Fragment = Fragment().apply { arguments = bundleOf(KEY_FUEL_TYPE_ID to fuelTypeId) }

    override fun onDestroy() {
        super.onDestroy()
        getKoin().getScopeOrNull(HOME_SCOPE_ID)?.close()
    }

    private companion object {
        const val KEY_FUEL_TYPE_ID = "fuelTypeId"
    }
}
