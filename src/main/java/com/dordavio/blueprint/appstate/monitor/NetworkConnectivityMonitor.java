/*
 * Reports whether the device is online through one instance that create makes and getInstance
 * returns. create must run first, or getInstance returns null.
 */
package com.dordavio.blueprint.appstate.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers whether the device is online. */
public class NetworkConnectivityMonitor {

    private static NetworkConnectivityMonitor instance;
    private final ConnectivityManager connectivityManager;

    private NetworkConnectivityMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkConnectivityMonitor create(Context context) {
        // Each call replaces the instance. The application context keeps no activity alive.
        instance = new NetworkConnectivityMonitor(context.getApplicationContext());
        return instance;
    }

    public static NetworkConnectivityMonitor getInstance() {
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }
}
