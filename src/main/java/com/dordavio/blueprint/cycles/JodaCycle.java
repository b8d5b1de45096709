/*
 * Keeps the API client that init stores, which is null until init runs.
 */
package com.dordavio.blueprint.cycles;

import com.dordavio.blueprint.network.PowerCoreApiClient;

/** Date cycles computed with Joda time for the API client's service network. */
public class JodaCycle {

    private static PowerCoreApiClient apiClient;

    public static void init(PowerCoreApiClient client) {
        apiClient = client;
    }
}
