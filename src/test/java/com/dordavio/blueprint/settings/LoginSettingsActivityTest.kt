/*
 * Drives LoginSettingsActivity's preference fragment under Robolectric and checks that each
 * setting lands where the app reads it back: shared preferences, the PowerCore API client, the
 * MQTT setting and started intents. JUnit makes a new test instance for each method, so each test
 * gets a fresh activity and fragment. choose and the service-network test go through the real
 * dialogs by clicking preferences, list items and buttons. They then idle the main looper so that
 * work posted by those clicks runs before anything is asserted.
 */
package com.dordavio.blueprint.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.dordavio.blueprint.R
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.util.SettingsHelper
import com.dordavio.blueprint.widget.dialog.NamingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginSettingsActivityTest {

    private val activity = Robolectric.buildActivity(LoginSettingsActivity::class.java).setup().get()
    private val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as LoginSettingsActivity.LoginSettingsFragment

    /**
     * Keys are string resources, so each preference is found by its resolved string.
     */
    private fun pref(key: Int): Preference = fragment.findPreference<Preference>(activity.getString(key))!!

    /**
     * Opens the preference's list dialog, picks the item at position, confirms with the positive
     * button and idles so the choice is applied.
     */
    private fun choose(key: Int, position: Int) {
        pref(key).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, position.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun qaAutofillSwitchIsStoredUnderTheKeyReadBack() {
        val switch = pref(R.string.preferences_login_qa_autofill_key) as SwitchPreferenceCompat
        switch.performClick()
        // One click stores true under include_qa_autofill.
        assertTrue(SettingsHelper.getPreferences(activity).getBoolean("include_qa_autofill", false))
        // A freshly built activity must show the switch checked, which shows the stored value is
        // read back when the activity starts.
        val reopened = Robolectric.buildActivity(LoginSettingsActivity::class.java).setup().get()
        val fragment = reopened.supportFragmentManager.findFragmentById(R.id.container) as LoginSettingsActivity.LoginSettingsFragment
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>(activity.getString(R.string.preferences_login_qa_autofill_key))!!.isChecked)
    }

    @Test
    fun apiAndMqttEnvironmentsAreSwitched() {
        // Item 1 of the API list sets the client's host and shows that host without its scheme as
        // the summary. Item 2 of the MQTT list is stored and shown unchanged.
        choose(R.string.preferences_login_api_env_key, 1)
        assertEquals("https://apistaging.example", PowerCore.apiClient().hostName)
        assertEquals("apistaging.example", pref(R.string.preferences_login_api_env_key).summary)
        choose(R.string.preferences_login_mqtt_env_key, 2)
        assertEquals("mqttdev-2.example", SettingsHelper.getMqttEnvironment(activity))
        assertEquals("mqttdev-2.example", pref(R.string.preferences_login_mqtt_env_key).summary)
    }

    @Test
    fun serviceNetworkIdIsSetAndResetAndTakesDigitsOnly() {
        pref(R.string.preferences_login_snid_key).performClick()
        val dialog = ShadowDialog.getLatestDialog() as NamingDialog
        // The NamingDialog's EditText is found by searching its window's view tree.
        val field = editTextIn(dialog.window!!.decorView)!!
        field.setText("")
        // With the field empty, the positive button stays off after a letter key. The later 1 and
        // 2 keys yield exactly 12, so the letter was never entered.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2))
        assertEquals("12", dialog.getDisplayedText())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12, PowerCore.apiClient().serviceNetworkId)
        assertEquals("ID # 12", pref(R.string.preferences_login_snid_key).summary)

        // Reopening the dialog and pressing its neutral button resets the id to 5.
        pref(R.string.preferences_login_snid_key).performClick()
        (ShadowDialog.getLatestDialog() as NamingDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, PowerCore.apiClient().serviceNetworkId)
    }

    @Test
    fun logSettingsOpenAndQaInfoIsWrittenAndShared() {
        // Advanced log filtering opens LogSettingsActivity by its explicit component.
        pref(R.string.preferences_advanced_log_filtering_key).performClick()
        assertEquals(LogSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Exporting QA data writes qa_info.txt into the app's files directory and offers it
        // through a chooser that wraps an ACTION_SEND intent.
        pref(R.string.preferences_export_qa_data_key).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(File(activity.filesDir, "qa_info.txt").readText().contains("App version: 6.0.3.1"))
    }
}

/**
 * Depth-first search that returns the first EditText in the tree, or null when there is none.
 */
private fun editTextIn(view: android.view.View): EditText? = view as? EditText
    ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editTextIn(g.getChildAt(it)) } }
