package com.dordavio.blueprint

import android.os.StrictMode
import android.preference.PreferenceManager
import android.webkit.WebView

import com.f2prateek.rx.preferences.RxSharedPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.appstate.monitor.NetworkConnectivityMonitor
import com.dordavio.blueprint.commons.logger.Logger
import com.dordavio.blueprint.cycles.JodaCycle
import com.dordavio.blueprint.data.db.DatabaseManager
import com.dordavio.blueprint.data.db.PwlyProvider
import com.dordavio.blueprint.files.FileWriter
import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.network.PowerCoreApiClient
import com.dordavio.blueprint.reporting.stats.wrappers.PowerCoreWrapper
import com.dordavio.blueprint.stats.StatTracker
import com.dordavio.blueprint.stats.model.Event
import com.dordavio.blueprint.stats.model.key
import com.dordavio.blueprint.util.AccountManagerHelper
import com.dordavio.blueprint.util.SettingsHelper
import com.dordavio.blueprint.zendesksupport.chat.ChatManager
import com.dordavio.blueprint.zendesksupport.faq.FaqManager

import net.danlew.android.joda.JodaTimeAndroid

/**
 * Steps run in this order; only the analytics setup waits on a callback.
 */
fun initializeApp(app: DordavioApp) {
    // A builder with no detect calls enables no checks and replaces any thread policy set earlier.
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().build())

    /* Analytics */
    FirebaseAnalytics.getInstance(app)

    // Todo: We need a check here to see if this can go
    // Probably needs to be called on a background thread as well.
    FileWriter.init(app)

    // TODO: Context Needs to be handled more cleanly
    NetworkConnectivityMonitor.create(app)

    // TODO: Needs to be cleaned up
    AppState.setApiClient(PowerCoreApiClient.create(app))
    AppState.init(app)
    // StatTracker is configured only once generateTokens invokes this callback, not during this
    // call.
    AppState.generateTokens(app.getString(R.string.fcm_sender_id)) { initializeAnalytics(app) }

    // WebView debugging only where development features are shown
    WebView.setWebContentsDebuggingEnabled(SettingsHelper.shouldShowDevelopmentFeatures())

    // Zendesk Chat
    ChatManager.getInstance().init("")

    // This is for the FAQ's
    FaqManager.init(app)

    /* Logger */
    Logger.init(app)

    /* Joda Init */
    JodaTimeAndroid.init(app)
    // JodaTimeAndroid.init runs first so Joda time-zone data is loaded before JodaCycle uses it.
    JodaCycle.init(PowerCore.apiClient())

    /* Account Manager */
    AccountManagerHelper.init(app)

    /** Init Database and Provider */
    DatabaseManager.init(app)
    PwlyProvider.init(app)
}

private fun initializeAnalytics(app: DordavioApp) {
    val preferences: RxSharedPreferences = RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(app))

    val shouldShowDevelopmentFeatures = SettingsHelper.shouldShowDevelopmentFeatures()
    // Without a stored preference, track only outside debug and leak builds
    val shouldBeTracking = !SettingsHelper.isDebug() && !SettingsHelper.isLeak()
    // Only builds that show development features let the user change tracking.
    StatTracker.getInstance().allowUserSet = shouldShowDevelopmentFeatures
    // A stored "tracking_events" value always wins; get() yields null when it was never set, and
    // then the build type decides.
    StatTracker.getInstance().isTracking = preferences.getBoolean("tracking_events", null).get()
            ?: shouldBeTracking

    StatTracker.getInstance().addWrappers(PowerCoreWrapper())
    StatTracker.getInstance().appVersion = "6.0.3.1"
    // The advertising id is read when the callback runs, after AppState.init.
    StatTracker.getInstance().deviceId = AppState.getAdvertisingId()

    StatTracker.getInstance().eventResultBus = object : StatTracker.EventResult() {
        override fun eventSend(event: Event) {
            // Each sent event overwrites this key, so a crash report carries only the most recent
            // event key.
            FirebaseCrashlytics.getInstance().setCustomKey("Last Analytics Event", event.key)
        }
    }
}
