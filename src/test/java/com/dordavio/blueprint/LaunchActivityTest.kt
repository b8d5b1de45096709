/*
 * Drives the launch, login and home screens under Robolectric against a local stub API server. It
 * covers sign-in, backing out of login, refused credentials, a failed customer lookup, declined
 * terms and a required upgrade. Each test starts the server through launch, optionally on stub
 * data changed by dataWith, and the server is closed after every test. Robolectric neither starts
 * the next activity nor delivers results by itself. So the tests read the next started intent,
 * build that activity themselves and forward results by hand.
 */
package com.dordavio.blueprint

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apiserver.ApiServer
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.login.view.LoginActivity
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.util.AccountManagerHelper
import com.dordavio.blueprint.util.SettingsHelper
import com.dordavio.blueprint.widget.navigation.HomeBottomNavigationView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * Created up front so that stop can close it even in a test that never calls launch.
     */
    private var server = ApiServer(File("stubs/apiserver/api-data.json"))
    private val app = AppState.context

    @After
    fun stop() = server.close()

    /** Starts the server on [data] and the launch screen as the device would, with a network up. */
    private fun launch(data: File = File("stubs/apiserver/api-data.json")): Activity {
        server = ApiServer(data).start()
        // Points the shared API client at the stub server's address before the launch screen makes
        // any request.
        PowerCore.apiClient().hostName = server.url
        // The broadcast is sticky, so the launch screen finds the network up as soon as it
        // registers for it.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // setup takes the activity through create, start and resume; idle then runs before the
        // activity is returned.
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get().also { idle() }
    }

    /** A user signed in before: the account, customer id and refresh token are kept. */
    private fun signedIn(customerId: Int) {
        // With an account, a customer id and a refresh token in place, the launch treats the user
        // as signed in and goes straight to the customer lookup.
        AccountManagerHelper.setSelectedAccount(app, "pat.rivera@example.com")
        AppState.setCustomerId(customerId)
        app.getSharedPreferences("api_client", 0).edit().putString("refresh_token", "refresh-4021-a7c9").commit()
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog, or the cast throws.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Robolectric takes every activity for its task's root: the launch is below login unless [launchGone]. */
    private fun signIn(password: String, launchGone: Boolean = false): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Passing true makes the login act as if the launch beneath it is gone, so a successful
        // sign-in starts the launch again.
        shadowOf(login).setIsTaskRoot(launchGone)
        login.findViewById<EditText>(R.id.email).setText("pat.rivera@example.com")
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.sign_in).performClick()
        return login
    }

    @Test
    fun loginOkReachesHomeWithTheCustomerCachedAndTheDataFilled() {
        val launch = launch()
        // With no account saved, the first activity the launch starts is login.
        val toLogin = shadowOf(launch).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)

        val login = signIn("kilowatt-88")
        waitFor { login.isFinishing }
        // Robolectric does not deliver the login's result, so the test hands it to the launch
        // here.
        shadowOf(launch).receiveResult(toLogin, shadowOf(login).resultCode, null)
        var toHome: Intent? = null
        // Polls until the launch starts its next activity, and keeps that intent.
        waitFor { shadowOf(launch).nextStartedActivity?.also { toHome = it } != null }
        assertEquals(HomeActivity::class.java.name, toHome!!.component!!.className)
        assertEquals("pat.rivera@example.com", AccountManagerHelper.getSelectedAccount(app)!!.name)
        // Reads back as JSON the customer that SettingsHelper.cacheCurrentCustomer stored.
        val cached = JSONObject(SettingsHelper.getPreferences(app).getString("current_customer", null)!!)
        assertEquals(4021, cached.getInt("id"))
        // Waits until the usage repository holds things, meaning the launch has finished filling
        // the data.
        waitFor { get(UsageRepository::class.java).getThings().blockingGet().isNotEmpty() }

        // The site has gas, so home has a tab for each fuel.
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup()
        // Two fuels give two tabs.
        assertEquals(2, home.get().findViewById<HomeBottomNavigationView>(R.id.tabs).menu.size())
        // Destroying the home activity ends its lifecycle before the server is closed.
        home.destroy()
    }

    @Test
    fun backOnLoginThenSignInReachesHome() {
        val launch = launch()
        val toLogin = shadowOf(launch).nextStartedActivity
        val first = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // Backing out of login sends the launch a result that makes it open login again and finish
        // itself.
        first.onBackPressed()
        shadowOf(launch).receiveResult(toLogin, shadowOf(first).resultCode, null)
        assertEquals(LoginActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)

        // The launch is gone, so the second login's sign-in starts it again.
        val login = signIn("kilowatt-88", launchGone = true)
        waitFor { login.isFinishing }
        // With the launch gone, the login itself starts the launch again after signing in.
        val toLaunch = shadowOf(login).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, toLaunch.component!!.className)
        val relaunch = Robolectric.buildActivity(LaunchActivity::class.java, toLaunch).setup().get()
        var toHome: Intent? = null
        // The relaunch finds the saved account and goes on to home.
        waitFor { shadowOf(relaunch).nextStartedActivity?.also { toHome = it } != null }
        assertEquals(HomeActivity::class.java.name, toHome!!.component!!.className)
    }

    @Test
    fun wrongPasswordAndEmptyFieldsAreRefusedOnTheLoginScreen() {
        launch()
        val login = signIn("wrong")
        val error = login.findViewById<TextView>(R.id.login_error)
        // The refusal arrives asynchronously, so the test waits until the error text appears.
        waitFor { error.text.isNotEmpty() }
        assertEquals(login.getString(R.string.login_refused), error.text.toString())
        assertFalse(login.isFinishing)
        // A refused sign-in saves no account.
        assertNull(AccountManagerHelper.getSelectedAccount(app))

        login.findViewById<EditText>(R.id.password).setText("")
        login.findViewById<Button>(R.id.sign_in).performClick()
        // An empty field is caught on the login screen itself, before any request, so no wait is
        // needed.
        assertEquals(login.getString(R.string.login_field_required), login.findViewById<EditText>(R.id.password).error)
    }

    @Test
    fun failedCustomerLookupOffersRetryAndLogin() {
        // The stub server cannot return customer 999, which is why the retry dialog below appears.
        signedIn(999)
        val launch = launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Unable to retrieve customer. Try again?", dialogMessage())

        // "Go to login" signs out, then opens login.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        var next: Intent? = null
        waitFor { shadowOf(launch).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertNull(AccountManagerHelper.getSelectedAccount(app))
        // Logout has reset the stored customer id to -1.
        assertEquals(-1, DordavioApp.getCurrentCustomerId())
    }

    private fun dataWith(change: JSONObject.() -> Unit): File {
        val data = JSONObject(File("stubs/apiserver/api-data.json").readText()).apply(change)
        // The changed copy lives in a temporary file that is deleted when the JVM exits.
        return File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
    }

    @Test
    fun declinedTermsSignOutAndRestartTheLaunch() {
        signedIn(4021)
        val launch = launch(dataWith {
            // A customer who has not accepted the terms and has an energy bridge is shown the
            // terms dialog.
            getJSONObject("customer").put("termsAccepted", false).put("energyBridge", JSONObject().put("serialNumber", "EB-1"))
        })
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The message includes the terms address.
        assertTrue(dialogMessage().contains("https://aepohio.example/energy-bridge/terms"))

        // Declining signs the user out and restarts the launch, rather than opening login.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        var next: Intent? = null
        waitFor { shadowOf(launch).nextStartedActivity?.also { next = it } != null }
        assertEquals(LaunchActivity::class.java.name, next!!.component!!.className)
        assertNull(AccountManagerHelper.getSelectedAccount(app))
    }

    @Test
    fun serverMinimumAboveTheBuildShowsTheUpgradeDialog() {
        // Raises the service network's required minimum above this build, so the upgrade dialog is
        // already showing once launch returns.
        val launch = launch(dataWith { getJSONObject("serviceNetwork").put("minVersionRequired", 1800000132) })

        assertEquals(launch.getString(R.string.app_upgrade_required_dialog_message), dialogMessage())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the click's work run before the started intent is read.
        idle()
        // The store listing opens for this app's own package.
        assertEquals("market://details?id=com.dordavio.aepohio", shadowOf(launch).nextStartedActivity.dataString)
    }
}
