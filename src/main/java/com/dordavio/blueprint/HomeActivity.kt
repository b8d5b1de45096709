/*
 * Hosts the home screen under a Koin scope that lives from onCreate to onDestroy. The tab listener
 * records the chosen tab's index and shows that fuel's fragment, and setting the selected tab in
 * onCreate runs the same path. With an energy bridge, the activity waits for the key store, then
 * connects over MQTT, then republishes the bridge's streams. onDestroy closes the scope, disposes
 * the streams and releases the client.
 */
package com.dordavio.blueprint

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.mqtt.messaging.MqttManager
import com.dordavio.blueprint.rewrite.core.RxBus
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.hasEnergyBridge
import com.dordavio.blueprint.rewrite.mvi.core.KeyStoreViewModel
import com.dordavio.blueprint.rewrite.mvi.core.MqttConnectionViewModel
import com.dordavio.blueprint.rewrite.mvi.core.ui.KeyStoreChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MVIActivityAction
import com.dordavio.blueprint.rewrite.mvi.usage.data.MqttUsageDataSource
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.GasAmrLiveDataEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.HeartBeatEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.LiveMinuteSummationEvent
import com.dordavio.blueprint.rewrite.mvi.usage.ui.UsageFragment
import com.dordavio.blueprint.util.AccountManagerHelper
import com.dordavio.blueprint.widget.navigation.HomeBottomNavigationView
import com.dordavio.blueprint.widget.navigation.NavigationTab

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.plusAssign

import org.eclipse.paho.android.service.MqttAndroidClient
import org.joda.time.DateTime
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The id under which onCreate creates or reuses the scope and onDestroy closes it.
 */
const val HOME_SCOPE_ID = "ScopeID:Home Activity"

/** The Koin scope of the home screen; its fragments' view models are declared in it. */
val homeModule = module {
    scope(named<HomeActivity>()) { }
}

/**
 * The home screen: a usage screen for electricity and, where the site has gas, one for gas, with
 * the bottom tabs switching between them. Sites with an energy bridge connect to it over MQTT, and
 * its live events reach the usage screens through RxBus.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Holds both energy-bridge subscriptions, which are disposed together in onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept only for teardown in onDestroy; it stays null when the site has no energy bridge.
     */
    private var mqttClient: MqttAndroidClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments look the scope up when they are made, also when super.onCreate restores
        // them, so it is created first.
        getKoin().getOrCreateScope(HOME_SCOPE_ID, named<HomeActivity>())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Electricity is always first, and gas is added only when the site reports gas. A null
        // site gives electricity alone. A tab's position in this list is the index NavigationTab
        // keeps.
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
        if (hasEnergyBridge()) connectToEnergyBridge()
    }

    /**
     * Loads the device certificate, connects with it, and then hands the bridge's live streams on
     * to RxBus as the usage screens' events. A live minute is the electric whole-home thing's.
     */
    private fun connectToEnergyBridge() {
        // Set before the client is fetched, since the connection made below presents this
        // account's certificate.
        DordavioApp.selectedAccount = AccountManagerHelper.getSelectedAccount(this)
        MqttManager.sharedManager().brokerUuid = DordavioApp.energyBridge.uuid
        // The same client goes to the connection and to the data source, so the source reads from
        // the connection that is opened.
        val client = get<MqttAndroidClient>().also { mqttClient = it }
        val keyStore = get<KeyStoreViewModel>()
        val connection = get<MqttConnectionViewModel> { parametersOf(client) }
        val source = get<MqttUsageDataSource> { parametersOf(client) }
        // Only the first KeyStoreLoaded counts, so the connect action is dispatched once, and only
        // after the certificate is loaded. Both subscriptions are in place before the key store is
        // asked to load at the end.
        disposables += keyStore.state.ofType<KeyStoreChange.KeyStoreLoaded>().firstElement()
            .subscribe { connection.dispatch(MVIActivityAction.ConnectToMqttAction) }
        // Waits for the first connected state, then merges the bridge's streams. mergeDelayError
        // keeps the other streams flowing when one fails, and reports the error once they end.
        // Every item is published to RxBus, and errors are only printed.
        disposables += connection.state.filter { it.connected }.firstElement().flatMapObservable {
            Observable.mergeDelayError(
                source.getInstantaneousDemandData().map(::HeartBeatEvent),
                source.getLiveGasAmrData().map(::GasAmrLiveDataEvent),
                source.getAmrGasSyncStatus(),
                source.getLiveMinuteSummations().filter { AppState.wholeHomeThingElectric != null }.map {
                    // The reading's time is formatted as a usage start time, and its value becomes
                    // the total unit.
                    LiveMinuteSummationEvent(DomainUsage(thing = AppState.wholeHomeThingElectric, startTime = DateTime(it.time).toUsageDateFormat(), totalUnit = it.value))
                })
        }.subscribe(RxBus::publish, Throwable::printStackTrace)
        // The load request that starts the chain above.
        keyStore.dispatch(MVIActivityAction.GetKeyStoreAction)
    }

    /** Shows the usage screen of the fuel, made on first use, and hides the others. */
    private fun showUsage(fuelTypeId: Int) {
        // Each fuel gets one fragment, found again by its tag; gas, for example, is
        // "fuelTypeId:2".
        val tag = "$KEY_FUEL_TYPE_ID:$fuelTypeId"
        val transaction = supportFragmentManager.beginTransaction()
        // Every other fragment is hidden, including any added without a tag.
        supportFragmentManager.fragments.filter { it.tag != tag }.forEach { transaction.hide(it) }
        val shown = supportFragmentManager.findFragmentByTag(tag)
        // The first visit adds a new fragment, and later visits show the kept one with its state.
        if (shown == null) transaction.add(R.id.container, usageFragment(fuelTypeId), tag) else transaction.show(shown)
        // Commits at once, so the next tab change finds this fragment by its tag instead of adding
        // a second one.
        transaction.commitNow()
    }

    /** The usage screen for a fuel type id (1 electricity, 2 gas). */
    private fun usageFragment(fuelTypeId: Int): Fragment = UsageFragment().apply { arguments = bundleOf(KEY_FUEL_TYPE_ID to fuelTypeId) }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is closed on every destroy, including a configuration change, and the next
        // onCreate makes it again.
        getKoin().getScopeOrNull(HOME_SCOPE_ID)?.close()
        disposables.dispose()
        // Disconnects only a connected client, but always unregisters its resources.
        mqttClient?.run { if (isConnected) disconnect(); unregisterResources() }
    }

    private companion object {
        /**
         * Serves both as the fragment's argument key and as its tag prefix.
         */
        const val KEY_FUEL_TYPE_ID = "fuelTypeId"
    }
}
