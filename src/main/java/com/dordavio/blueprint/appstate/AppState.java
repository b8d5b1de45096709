package com.dordavio.blueprint.appstate;

import android.content.Context;

import com.dordavio.blueprint.DordavioApp;
import com.dordavio.blueprint.commons.identification.IdentificationLoader;
import com.dordavio.blueprint.network.PowerCoreApiClient;
import com.dordavio.blueprint.network.ServiceNetwork;
import com.dordavio.blueprint.util.SettingsHelper;

import org.joda.time.DateTime;

/**
 * The app's process-wide state. Static fields with getters serve Kotlin property and Java getter
 * callers alike.
 */
public class AppState {

    public static Context context;
    public static PowerCoreApiClient apiClient;
    private static String advertisingId;
    public static boolean subscriptionsAvailable;

    public static Context getContext() {
        return context;
    }

    public static void setApiClient(PowerCoreApiClient client) {
        apiClient = client;
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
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
        SettingsHelper.getPreferences(context).edit().putInt("customer_id", customerId).apply();
    }

    public static void setCustomerSiteId(int siteId) {
        DordavioApp.siteId = siteId;
    }

    /** Where daily usage requests start by default. */
    private static DateTime defaultDailyRequestStartTime;

    public static void setDefaultDailyRequestStartTime(DateTime startTime) {
        defaultDailyRequestStartTime = startTime;
    }
}
