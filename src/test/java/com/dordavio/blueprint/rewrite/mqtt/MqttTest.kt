/*
 * Tests the app's MQTT path end to end under Robolectric against a mosquitto broker and an
 * EnergyBridgeDevice. One CertificateAuthority, broker and bridge are created lazily per class and
 * closed after the last test. Each test gets its own ApiServer sharing that authority. Before each
 * test the app is signed in, pointed at the broker and the bridge's uuid, and Paho's MqttService
 * is bound. Tests load the key store through KeyStoreViewModel, connect through
 * MqttConnectionViewModel and query MqttUsageDataSource. Answers are compared with the data file's
 * hourly readings, and await drives the main looper while Rx results arrive.
 */
package com.dordavio.blueprint.rewrite.mqtt

import android.accounts.Account
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import apiserver.ApiServer
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.HomeActivity
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.mqtt.messaging.MqttManager
import com.dordavio.blueprint.extensions.handleSiteLaunchUpdates
import com.dordavio.blueprint.network.CacheManager
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.extractX509Cert
import com.dordavio.blueprint.rewrite.mvi.core.KeyStoreViewModel
import com.dordavio.blueprint.rewrite.mvi.core.MqttConnectionViewModel
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.ui.KeyStoreChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MVIActivityAction
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionState
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.data.MqttUsageDataSource
import com.dordavio.blueprint.rewrite.mvi.usage.domain.UsageRequest
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.mvi.usage.ui.UsageFragment
import com.dordavio.blueprint.security.CertificateOperations
import com.dordavio.blueprint.util.AccountManagerHelper
import com.dordavio.blueprint.util.SettingsHelper
import com.dordavio.blueprint.waitFor
import energybridge.EnergyBridgeDevice
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import mqttbroker.CertificateAuthority
import mqttbroker.MqttBroker
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.joda.time.DateTime
import org.joda.time.Hours
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The MQTT connection with the device certificate, against mosquitto and the energy bridge's stand-in. */
@RunWith(RobolectricTestRunner::class)
class MqttTest {
    companion object {
        /**
         * One temp directory holds the authority's files, the broker's files and the edited data
         * file; it is deleted after the last test.
         */
        private val dir = Files.createTempDirectory("mqtt").toFile()
        /** The API's data, its customer's site with an energy bridge. */
        private val dataFile = File(dir, "api-data.json").apply {
            // The shared data file is copied with an energy bridge of serial number EB-1 added to
            // the customer, so the server reports a site with a bridge.
            writeText(JSONObject(File("stubs/apiserver/api-data.json").readText())
                .apply { getJSONObject("customer").put("energyBridge", JSONObject().put("serialNumber", "EB-1")) }.toString())
        }
        /**
         * Read back from the written copy, so reading() uses exactly what the server and the
         * bridge were given.
         */
        private val data = JSONObject(dataFile.readText())
        private val authority by lazy { CertificateAuthority(dir) }
        private val broker by lazy { MqttBroker(authority, dir).start() }
        /**
         * The bridge's initializer reads broker.url, so first touching bridge starts the broker as
         * well; both then live for the whole class.
         */
        private val bridge by lazy { EnergyBridgeDevice(dataFile, broker.url, authority.socketFactory("bridge")).start() }

        @AfterClass @JvmStatic
        fun stopBroker() {
            // The bridge is closed before the broker it is connected to.
            bridge.close()
            broker.close()
            dir.deleteRecursively()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes one instance per test, so each test gets a fresh server, all sharing the class's
     * authority.
     */
    private val server = ApiServer(dataFile).start().apply { certificateAuthority = authority }
    /**
     * Certificates are saved and looked up under this account and the server's site id.
     */
    private val account = Account("customer@example.com", "com.dordavio")

    @Before
    fun pointAppAtServers() {
        PowerCore.apiClient().hostName = server.url
        AppState.context.getSharedPreferences("api_client", 0).edit().putString("refresh_token", server.refreshToken).commit()
        DordavioApp.currentCustomerId = server.customerId
        DordavioApp.siteId = server.siteId
        DordavioApp.selectedAccount = account
        // broker.host is the first use of the lazy broker in the first test, which starts it;
        // bridge.uuid on the next line starts the bridge.
        SettingsHelper.saveMqttEnvironment(app, broker.host)
        MqttManager.sharedManager().brokerUuid = bridge.uuid
        // MqttAndroidClient binds to MqttService; Robolectric hands it the service's binder.
        val service = Robolectric.setupService(MqttService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java), service.onBind(Intent(app, MqttService::class.java)))
    }

    @After
    fun stop() {
        server.close()
        // energyBridge is app-wide static state, so it is cleared to keep one test's bridge out of
        // the next.
        DordavioApp.energyBridge = null
    }

    /** The [uuid] thing's reading of the hour holding [at]. */
    private fun reading(uuid: String, at: DateTime): Double {
        // Each thing uuid maps to a repeating list of hourly values counted from readingsStart.
        val readings = data.getJSONObject("hourlyReadings").getJSONArray(uuid)
        val start = DateTime.parse(data.getString("readingsStart"))
        // The hour is floored and its offset from the start taken modulo the list length with
        // floorMod, so readings repeat and hours before the start wrap to the end. With 24
        // readings, 25 hours after the start gives index 1, and one hour before gives index 23.
        return readings.getDouble(Math.floorMod(Hours.hoursBetween(start, at.hourOfDay().roundFloorCopy()).hours, readings.length()))
    }

    /** The first item [until] accepts, running the main looper (where Paho's service calls back) meanwhile. */
    private fun <T : Any> Observable<T>.await(until: (T) -> Boolean = { true }): T {
        val result = AtomicReference<T>()
        val failure = AtomicReference<Throwable>()
        // compareAndSet keeps the first accepted item even if more arrive before the loop checks;
        // an error is stored and rethrown on the test thread by the loop.
        val subscription = subscribe({ if (until(it)) result.compareAndSet(null, it) }, { failure.set(it) })
        val deadline = System.currentTimeMillis() + 30_000
        while (result.get() == null) {
            failure.get()?.let { throw it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Paho's service and the view models call back on the main looper, which Robolectric
            // runs only when idled, so the wait loop drains it each pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Disposing stops the source, which ends endless streams such as the interval in the
        // heart-beat test.
        subscription.dispose()
        return result.get()
    }

    /**
     * The Single's value or error becomes the observable's only event.
     */
    private fun <T : Any> Single<T>.await() = toObservable().await()

    /**
     * Casts to Success, so any other outcome fails the test with ClassCastException.
     */
    private fun <T> Outcome<T>.data() = (this as Outcome.Success<T>).data

    private fun loadKeyStore(): KeyStoreChange {
        val model = get(KeyStoreViewModel::class.java)
        model.dispatch(MVIActivityAction.GetKeyStoreAction)
        // Returns the first state that is not KeyStoreLoading.
        return model.state.await { it !is KeyStoreChange.KeyStoreLoading }
    }

    private fun connect(client: MqttAndroidClient = get(MqttAndroidClient::class.java)): MqttConnectionState {
        // The view model gets the given client as its parameter, so connectedClient returns the
        // very client that was connected.
        val model = KoinContextHandler.get().get<MqttConnectionViewModel>(MqttConnectionViewModel::class, null) { parametersOf(client) }
        model.dispatch(MVIActivityAction.ConnectToMqttAction)
        // Stops at whichever comes first, a connection or an error, so a refused connection
        // returns promptly rather than timing out.
        return model.state.await { it.connected || it.error != null }
    }

    private fun connectedClient(): MqttAndroidClient {
        val client = get(MqttAndroidClient::class.java)
        val state = connect(client)
        assertTrue("${state.error}", state.connected)
        return client
    }

    @Test
    fun connectsWithTheCertificateTheApiIssues() {
        // None is saved: the key store comes from the API's certificate, fetched and stored.
        assertTrue(loadKeyStore() is KeyStoreChange.KeyStoreLoaded)
        assertTrue(connectedClient().isConnected)
    }

    @Test
    fun certificateOfAnotherAuthorityIsRefused() {
        // A site certificate from a second authority in a subdirectory, which the broker refuses,
        // so the state carries an error instead of a connection.
        val other = CertificateAuthority(File(dir, "other")).issue("site")
        CertificateOperations.saveCertificate(app, account, server.siteId, other.toByteArray())
        val state = connect()
        assertFalse(state.connected)
        assertNotNull(state.error)
    }

    @Test
    fun expiredCertificateIsDeletedAndANewOneLoaded() {
        // Issued with a long-past start and a 365-day life, so it has already expired; loading
        // must replace it with one whose notAfter is still ahead.
        val expired = authority.issue("site", days = 365, start = "2019/01/01 00:00:00")
        CertificateOperations.saveCertificate(app, account, server.siteId, expired.toByteArray())
        val loaded = loadKeyStore() as KeyStoreChange.KeyStoreLoaded
        assertTrue(loaded.keyStore.extractX509Cert().notAfter.after(DateTime.now().toDate()))
    }

    @Test
    fun eachRequestIsAnsweredFromTheReadings() {
        loadKeyStore()
        val source = KoinContextHandler.get().get<MqttUsageDataSource>(MqttUsageDataSource::class, null) { parametersOf(connectedClient()) }
        // 18:00 yesterday, an hour that has fully passed.
        val hour = DateTime.now().minusDays(1).withTime(18, 0, 0, 0)
        fun request(start: DateTime, end: DateTime) =
            UsageRequest(start.millis, end.millis, DeviceType.ALL_USAGE, ReportType.BY_MINUTE, bridge.uuid, server.siteId)
        val elec = "5c1e0f2a-elec"

        val minutes = source.getMinuteSummations(request(hour, hour.plusHours(1))).await().data()
        // A one-hour request gives 60 minute summations, the last starting at 18:59, which
        // together add up to that hour's reading of the electricity thing.
        assertEquals(60, minutes.size)
        assertEquals(hour.plusMinutes(59).millis, minutes.last().startTime)
        assertEquals(reading(elec, hour), minutes.sumOf { it.value(0.0) }, 1e-3)

        // Each request goes out once its answer is awaited, here a second after it is made.
        val devicesAnswer = source.getAllDevices(request(hour, hour.plusHours(1)))
        val breakdownAnswer = source.getDisaggData(request(hour, hour.plusHours(1)))
        Single.timer(1, TimeUnit.SECONDS).await()
        val devices = devicesAnswer.await().data()
        // One device for each entry of the data file's things array.
        assertEquals(data.getJSONArray("things").length(), devices.size)

        val breakdown = breakdownAnswer.await().data()
        // The breakdown maps thing uuid to usage; the ac thing's value equals its reading for the
        // hour.
        assertEquals(reading("5c1e0f2a-ac", hour), breakdown.getValue("5c1e0f2a-ac").value(0.0), 1e-9)

        val day = hour.withTimeAtStartOfDay()
        // A request from midnight to 23:00 gives one daily entry starting at midnight, whose value
        // is the sum of that day's 24 hourly readings.
        val days = source.getDailyData(request(day, day.plusHours(23))).await().data()
        assertEquals(day.millis, days.single().startTime)
        assertEquals((0 until 24).sumOf { reading(elec, day.plusHours(it)) }, days.single().value(0.0), 1e-9)

        val open = source.isAppOpen().await().data()
        // The app-open answer's payload is JSON whose open field is true.
        assertTrue(JSONObject(String(open.message.payload)).getBoolean("open"))
    }

    @Test
    fun liveHeartBeatReachesTheUsageScreensDial() {
        // Home reads the account and the bridge's uuid itself: the signed-in account and the customer's site.
        DordavioApp.selectedAccount = null
        // Both values are cleared so home must set them itself; the last assertion checks that
        // selectedAccount matches the account manager's selection again.
        MqttManager.sharedManager().brokerUuid = null
        AccountManagerHelper.setSelectedAccount(app, account.name)
        CacheManager.lookupAndGetCustomer(server.customerId, false).toBlocking().first().selectedSite!!.handleSiteLaunchUpdates(false)
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        get(FillUsageDataUtil::class.java).fill().blockingGet()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val usage = home.get().supportFragmentManager.fragments.single() as UsageFragment
        // Waits until the usage view model's enableRTG() gives a non-null value.
        waitFor { withState(usage.brainStemUsageViewModel) { it.enableRTG() } != null }

        val at = DateTime.now()
        // Every 300 ms the bridge publishes events for the same instant and the dial's real-time
        // reading is sampled. A null reading throws inside map, and await rethrows that error.
        val demand = Observable.interval(300, TimeUnit.MILLISECONDS).map { bridge.publishEvents(at); usage.dial.realTimeReading!! }
        // The first non-zero dial value must equal the hour's electricity reading times 1000; for
        // example, a reading of 0.8 expects 800.
        assertEquals(reading("5c1e0f2a-elec", at) * 1000, demand.await { it != 0.0 }, 1e-9)
        assertEquals(AccountManagerHelper.getSelectedAccount(app), DordavioApp.selectedAccount)
        home.destroy()
    }
}
