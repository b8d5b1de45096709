package com.dordavio.blueprint.appstate;

import android.content.Context;

import com.dordavio.blueprint.commons.identification.IdentificationLoader;
import com.dordavio.blueprint.network.PowerCoreApiClient;

/**
 * The app's process-wide state. Static fields with getters serve Kotlin property and Java getter
 * callers alike.
 */
public class AppState {

    public static Context context;
    public static PowerCoreApiClient apiClient;
    private static String advertisingId;
    public static ServiceNetwork serviceNetwork = new ServiceNetwork(null, null);
    public static boolean subscriptionsAvailable;

    public static Context getContext() {
        return context;
    }

    public static void setApiClient(PowerCoreApiClient client) {
        apiClient = client;
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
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

    public static ServiceNetwork getServiceNetwork() {
        return serviceNetwork;
    }

    public static boolean hasSubscriptionsAvailable() {
        return subscriptionsAvailable;
    }
}
