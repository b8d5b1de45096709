/*
 * Answers build-type questions from BuildConfig, and reads and writes values in the default shared
 * preferences. The two Observable methods do their work only when subscribed, on whatever
 * scheduler the subscriber chooses. They commit synchronously, so each value is stored before
 * anything is emitted.
 */
package com.dordavio.blueprint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordavio.blueprint.BuildConfig;
import com.dordavio.blueprint.appstate.AppState;
import com.dordavio.blueprint.data.db.PwlyProvider;
import com.dordavio.blueprint.domain.customer.DordavioCustomer;
import com.dordavio.blueprint.network.PowerCore;
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.RetrieveUsageUseCasesKt;

import org.koin.java.KoinJavaComponent;

import rx.Observable;

/** The build's switches and the app's default preferences. */
public class SettingsHelper {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static boolean isLeak() {
        // A leak build is recognised only by an exact match on the build type name.
        return "leak".equals(BuildConfig.BUILD_TYPE);
    }

    /** Debug and leak builds show development features. */
    public static boolean shouldShowDevelopmentFeatures() {
        return isDebug() || isLeak();
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The MQTT broker host the app connects to. */
    public static String getMqttEnvironment(Context context) {
        // Falls back to a built-in host when no host has been saved yet.
        return getPreferences(context).getString("mqtt_environment", "mqtt.example");
    }

    public static void saveMqttEnvironment(Context context, String host) {
        getPreferences(context).edit().putString("mqtt_environment", host).apply();
    }

    /** Keeps the customer the launch loaded, as JSON under "current_customer". */
    public static Observable<DordavioCustomer> cacheCurrentCustomer(DordavioCustomer customer) {
        return Observable.fromCallable(() -> {
            // commit is used rather than apply, so the customer is already on disk when it is
            // emitted.
            getPreferences(AppState.context).edit().putString("current_customer", customer.toJson().toString()).commit();
            return customer;
        });
    }

    /**
     * Signs the user out: the account, tokens, customer id and cached customer go, and the
     * provider's usage table and the usage database are emptied.
     */
    public static Observable<Boolean> logout(Context context) {
        // The steps run in order. The first exception ends the observable with an error and skips
        // every later step.
        return Observable.fromCallable(() -> {
            AccountManagerHelper.removeAccounts(context);
            PowerCore.apiClient().signOut();
            AppState.setCustomerId(-1);
            getPreferences(context).edit().remove("current_customer").commit();
            // blockingAwait holds this callable until the usage data is cleared, so the provider
            // step never starts while that data remains.
            RetrieveUsageUseCasesKt.clearAllData(KoinJavaComponent.get(UsageRepository.class)).blockingAwait();
            return true;
        }).flatMap(done -> PwlyProvider.logOut().toObservable());
    }
}
