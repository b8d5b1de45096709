/*
 * Reads the API client from AppState on every call, so a replaced client is seen by the next call.
 */
package com.dordavio.blueprint.network;

import com.dordavio.blueprint.appstate.AppState;

/** Entry point to the app's API client. */
public class PowerCore {

    public static PowerCoreApiClient apiClient() {
        return AppState.apiClient;
    }
}
