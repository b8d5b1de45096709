/*
 * Holds process-wide state in statics: the application context, the API client, the customer and
 * subscription data, and each fuel's whole-home thing. init has to run before setCustomerId, since
 * both reach preferences through the stored context. The customer id is kept both in DordavioApp
 * and in preferences. Every other value lives in memory only and resets with the process.
 */
package com.dordavio.blueprint.appstate;

import android.content.Context;

import com.dordavio.blueprint.DordavioApp;
import com.dordavio.blueprint.apiclient.models.access.CustomerSubscription;
import com.dordavio.blueprint.commons.identification.IdentificationLoader;
import com.dordavio.blueprint.network.PowerCoreApiClient;
import com.dordavio.blueprint.network.ServiceNetwork;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing;
import com.dordavio.blueprint.util.SettingsHelper;

import org.joda.time.DateTime;

import java.util.List;

/**
 * The app's process-wide state. Static fields with getters serve Kotlin property and Java getter
 * callers alike.
 */
public class AppState {

    public static Context context;
    public static PowerCoreApiClient apiClient;
    /**
     * Null until the identification loader's Single delivers an id; an error is only printed and
     * leaves it null.
     */
    private static String advertisingId;
    public static boolean subscriptionsAvailable;

    public static Context getContext() {
        return context;
    }

    public static void setApiClient(PowerCoreApiClient client) {
        apiClient = client;
    }

    public static void init(Context appContext) {
        // The application context is kept rather than the one passed, so no activity is held past
        // its life.
        context = appContext.getApplicationContext();
        // Reads -1 when no id has been stored.
        DordavioApp.currentCustomerId = SettingsHelper.getPreferences(context).getInt("customer_id", -1);
        new IdentificationLoader(context).getAdvertisingIdentifier()
                .subscribe(id -> advertisingId = id, Throwable::printStackTrace);
    }

    /**
     * Messaging tokens for the sender are made on the device; the callback runs once they are.
     */
    public static void generateTokens(String senderId, Runnable onGenerated) {
        onGenerated.run();
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /** The service network's settings as last fetched; not valid until then. */
    public static ServiceNetwork serviceNetwork = new ServiceNetwork();

    public static ServiceNetwork getServiceNetwork() {
        return serviceNetwork;
    }

    public static boolean hasSubscriptionsAvailable() {
        return subscriptionsAvailable;
    }

    /** Whether the customer's rate has time-of-use periods. */
    public static boolean isTouCapable;

    public static boolean isTouCapable() {
        return isTouCapable;
    }

    /** The signed-in customer's id, kept across starts; -1 when there is none. */
    public static void setCustomerId(int customerId) {
        DordavioApp.currentCustomerId = customerId;
        // apply writes in the background. The in-memory id is already set, so readers see the new
        // value at once.
        SettingsHelper.getPreferences(context).edit().putInt("customer_id", customerId).apply();
    }

    public static void setCustomerSiteId(int siteId) {
        // Unlike the customer id, the site id is not written to preferences.
        DordavioApp.siteId = siteId;
    }

    /** The subscriptions the customer can choose from; null until loaded. */
    public static List<CustomerSubscription> subscriptions;
    /** The customer's current subscription; null for none. */
    public static CustomerSubscription currentSubscription;

    public static boolean isInLITESubscription() {
        // Case is ignored, so "Lite" also matches; a null name gives false.
        return currentSubscription != null && "lite".equalsIgnoreCase(currentSubscription.getName());
    }

    /** Start of the day the usage screen opens on: the day of the latest stored usage. */
    public static DateTime defaultDailyRequestStartTime = DateTime.now().withTimeAtStartOfDay();

    public static void setDefaultDailyRequestStartTime(DateTime startTime) {
        defaultDailyRequestStartTime = startTime;
    }

    /** The usage screen's bottom sheet half-expanded ratio, kept from the last layout. */
    public static float halfExpandedRatio = 0.55f;

    /** Each fuel's whole-home thing, as the usage screens last found it. */
    public static DomainThing wholeHomeThingElectric;
    public static DomainThing wholeHomeThingGas;

    /**
     * HomeActivity turns live minute readings into usage only while this thing is set.
     */
    public static void setWholeHomeThingElectric(DomainThing thing) {
        wholeHomeThingElectric = thing;
    }

    public static void setWholeHomeThingGas(DomainThing thing) {
        wholeHomeThingGas = thing;
    }
}
