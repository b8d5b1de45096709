/*
 * Gives requests the current auth token, and can replace it with a fresh one.
 */
package com.dordavio.blueprint.apiclient.clients;

/** A client of the app's API that holds the auth token its requests carry. */
public interface ApiClient {

    String getAuthToken();

    /** Drops the current token and gets a new one; null when none can be had. */
    String invalidateAuthToken();
}
