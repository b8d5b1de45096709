/*
 * Launches LogSettingsActivity and clicks the SQL filter switch to turn it off. It then logs one
 * message under the SQL filter and one under the RETROFIT filter, both with tag T. ShadowLog keeps
 * what reached Android's log, and the only entry there must be the RETROFIT message, prefixed with
 * its filter name.
 */
package com.dordavio.blueprint.settings

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.commons.logger.Logger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogSettingsActivityTest {

    @Test
    fun sqlSwitchedOffIsNotLoggedWhileRetrofitIs() {
        val activity = Robolectric.buildActivity(LogSettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreferenceCompat>("log_filter_SQL")!!.performClick()
        DordavioApp.getLogger().logFor(Logger.Filter.SQL).setTag("T").log("query")
        DordavioApp.getLogger().logFor(Logger.Filter.RETROFIT).setTag("T").log("request")
        assertEquals(listOf("RETROFIT: request"), ShadowLog.getLogsForTag("T").map { it.msg })
    }
}
