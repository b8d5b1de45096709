/*
 * Shows the usage-target fragment full screen for the fuel type the activity was started with.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import java.io.Serializable

/** Hosts the usage-target screen for the fuel type given as the extra "Fuel_Type". */
class SetUsageTargetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // The extra is read with the fragment's own argument key and must be present, because
            // the non-null cast throws when it is missing.
            val fuelType = intent.getSerializableExtra(SetUsageTargetFragment.ARG_FUEL_TYPE) as Serializable
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, SetUsageTargetFragment.newInstance(fuelType))
                .commit()
        }
    }
}
