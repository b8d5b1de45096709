/*
 * Checks, under Robolectric, that starting the application sets up the API client and analytics,
 * and that a tracked event reaches Crashlytics under its key. It also checks that a stored
 * tracking preference of false turns tracking off the next time the app starts.
 */
package com.dordavio.blueprint

import android.preference.PreferenceManager
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.stats.StatTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationFromManifestInitializesTheApp() {
        // Robolectric builds the application named in the manifest and runs its onCreate before
        // the test body.
        val app = RuntimeEnvironment.getApplication() as DordavioApp
        assertNotNull(AppState.apiClient)
        // No stored preference: a release build tracks.
        assertTrue(StatTracker.getInstance().isTracking)
        StatTracker.track("electricityusage", "page_view")
        // The event's tag_type key is the value recorded under the Last Analytics Event custom
        // key.
        assertEquals("electricityusage_page_view", FirebaseCrashlytics.getInstance().customKeys["Last Analytics Event"])

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tracking_events", false).commit()
        // onCreate is called a second time so the app re-reads the preference just stored.
        app.onCreate()
        assertFalse(StatTracker.getInstance().isTracking)
    }
}
