/*
 * Drives the app end to end under Robolectric against a local ApiServer, an MQTT broker and an
 * EnergyBridgeDevice, all fed from one JSON data file. The server and broker share one
 * CertificateAuthority. The test opens the manifest's launcher activity, then fills and submits
 * the login screen with the data file's customer. It then follows the started intents to the home
 * activity. Robolectric only records the intents an activity starts, so each next activity is
 * built by hand from the recorded intent. Between steps the main looper is drained by idle or
 * polled by waitFor. Each screen goes through show, which prints its visible texts and writes a
 * PNG under target/.
 */
package com.dordavio.blueprint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import apiserver.ApiServer
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.mvi.usage.ui.UsageFragment
import energybridge.EnergyBridgeDevice
import mqttbroker.CertificateAuthority
import mqttbroker.MqttBroker
import com.dordavio.blueprint.util.SettingsHelper
import java.nio.file.Files
import com.dordavio.blueprint.login.view.LoginActivity
import com.dordavio.blueprint.network.PowerCore
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=StartApp` (see README). The launcher from
 * the manifest runs against the API server's stand-in, the stand-in's user signs in and the app
 * lands on home; each screen's texts are printed and its picture saved as target/StartApp-*.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Started ${app.javaClass.name}: ${app.getString(R.string.app_name)}")
        // The same file feeds the API server, the energy bridge and the credentials typed into the
        // login screen below, so all three agree on one customer.
        val data = File("stubs/apiserver/api-data.json")
        ApiServer(data).start().use { server ->
            PowerCore.apiClient().hostName = server.url
            println("API at ${server.url}")
            // The MQTT broker and the energy bridge, with the MQTT host setting pointed at the broker.
            val dir = Files.createTempDirectory("mqtt").toFile()
            // The API server and the broker share this authority, so a certificate the app obtains
            // from the API is signed by the authority the broker uses.
            server.certificateAuthority = CertificateAuthority(dir)
            val broker = MqttBroker(server.certificateAuthority!!, dir).start()
            // Saved before any activity starts, so the app's MQTT connection goes to this broker's
            // host.
            SettingsHelper.saveMqttEnvironment(app, broker.host)
            val bridge = EnergyBridgeDevice(data, broker.url, server.certificateAuthority!!.socketFactory("bridge")).start(eventPeriodSeconds = 10)
            println("MQTT broker at ${broker.url}, energy bridge ${bridge.uuid}")
            // The system's sticky broadcast of the network that is up.
            app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

            // The launcher is taken from the manifest's launch intent rather than named here, and
            // its class is loaded from the intent's component name.
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launchClass = Class.forName(launcher.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start, resume and visible; idle() then
            // runs what it posted to the main looper before the screen is captured.
            val launch = Robolectric.buildActivity(launchClass, launcher).setup().get()
            idle()
            show("1-launch", launch)

            // The intent the launch screen started was only recorded; building LoginActivity from
            // it keeps its extras.
            val toLogin = shadowOf(launch).nextStartedActivity
            val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
            shadowOf(login).setIsTaskRoot(false) // the launch is below it
            // The typed email and password are the data file's customer, which the API server
            // accepts.
            val user = JSONObject(data.readText()).getJSONObject("customer")
            login.findViewById<EditText>(R.id.email).setText(user.getString("email"))
            login.findViewById<EditText>(R.id.password).setText(user.getString("password"))
            show("2-login", login)
            login.findViewById<Button>(R.id.sign_in).performClick()
            waitFor { login.isFinishing }
            // Once login finishes, its result code is delivered to the launch activity by hand,
            // since these separately built activities are not wired to each other.
            shadowOf(launch).receiveResult(toLogin, shadowOf(login).resultCode, null)

            var toHome: Intent? = null
            // The launch activity starts home asynchronously after the result, so the next started
            // intent is polled; also keeps the first non-null one in toHome.
            waitFor { shadowOf(launch).nextStartedActivity?.also { toHome = it } != null }
            val home = Robolectric.buildActivity(Class.forName(toHome!!.component!!.className) as Class<out FragmentActivity>, toHome).setup().get()
            // The usage screen once it has moved to the latest day and that day's usage has landed.
            val usage = home.supportFragmentManager.fragments.single() as UsageFragment
            // Holds once the view model has navigated and the first breakdown entry starts at the
            // period request's start date, so the shown usage belongs to the requested day.
            waitFor { withState(usage.brainStemUsageViewModel) { it.hasNavigated && it.usageScreen()?.breakdownData?.values?.firstOrNull()?.startTime == it.currentRequests()?.periodRequest?.startDate } }
            show("3-home", home)
            bridge.close()
            broker.close()
            dir.deleteRecursively()
        }
    }

    /** Prints the texts the screen shows and saves its picture. */
    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: ${texts(root).joinToString(" | ")}")
        // The bitmap takes the decor view's laid-out size; a zero width or height, as before
        // layout, makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/StartApp-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: $file (${root.width}x${root.height})")
    }

    /**
     * Walks the view tree depth first in child order, giving one string per visible text view; a
     * hidden view yields nothing for itself or its subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // EditText is tested before TextView because it is a subclass. An empty field prints its
        // hint in brackets. A field whose input type has bit 0x80 set prints [••••]. Any other
        // prints its text in brackets.
        view is EditText -> listOf(if (view.text.isEmpty()) "[${view.hint}]" else if (view.inputType and 0x80 != 0) "[••••]" else "[${view.text}]")
        // Blank labels are dropped, so spacers and empty captions add nothing to the printed line.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
