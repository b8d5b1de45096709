package com.dordavio.blueprint.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client of the app's API. Its host name and service network id are settings, kept in the
 * "api_client" preferences.
 */
public class PowerCoreApiClient {

    public static final String DEFAULT_HOST_NAME = "https://coreapi.example";
    public static final int DEFAULT_SERVICE_NETWORK_ID = 5;
    private static final String KEY_HOST_NAME = "host_name", KEY_SERVICE_NETWORK_ID = "service_network_id";

    private final SharedPreferences settings;

    private PowerCoreApiClient(Context context) {
        settings = context.getSharedPreferences("api_client", Context.MODE_PRIVATE);
    }

    public static PowerCoreApiClient create(Context context) {
        return new PowerCoreApiClient(context.getApplicationContext());
    }

    public String getHostName() {
        return settings.getString(KEY_HOST_NAME, DEFAULT_HOST_NAME);
    }

    public void setHostName(String hostName) {
        settings.edit().putString(KEY_HOST_NAME, hostName).apply();
    }

    public int getServiceNetworkId() {
        return settings.getInt(KEY_SERVICE_NETWORK_ID, DEFAULT_SERVICE_NETWORK_ID);
    }

    public void setServiceNetworkId(int serviceNetworkId) {
        settings.edit().putInt(KEY_SERVICE_NETWORK_ID, serviceNetworkId).apply();
    }

    public void resetServiceNetworkId() {
        settings.edit().remove(KEY_SERVICE_NETWORK_ID).apply();
    }
}
