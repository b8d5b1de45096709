/*
 * Fetches one customer by id from the API host on the background scheduler, using the OkHttpClient
 * that Koin provides, and parses the JSON into a DordavioCustomer. Along the way it copies any
 * feature flags from the response's features object into ChannelManager, so the flags are already
 * set when the customer is emitted.
 */
package com.dordavio.blueprint.network;

import com.dordavio.blueprint.apiclient.exceptions.ApiException;
import com.dordavio.blueprint.apiclient.models.access.Feature;
import com.dordavio.blueprint.commons.rx.schedulers.BackgroundScheduler;
import com.dordavio.blueprint.domain.customer.DordavioCustomer;
import com.dordavio.blueprint.domain.customer.features.ChannelManager;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/** Loads the app's customer data from the API. */
public class CacheManager {

    /**
     * Gets the customer with its sites from the API on the background scheduler, and sets the
     * channel features it carries.
     */
    public static Observable<DordavioCustomer> lookupAndGetCustomer(int customerId, boolean autoLogin) {
        // fromCallable defers the request until subscription, and every subscriber makes a call of
        // its own.
        return Observable.fromCallable(() -> {
            PowerCoreApiClient client = PowerCore.apiClient();
            Request request = new Request.Builder().url(client.getHostName() + "/customers/" + customerId).build();
            try (Response response = KoinJavaComponent.get(OkHttpClient.class).newCall(request).execute()) {
                // A non-2xx status fails the Observable with an ApiException that carries the
                // response.
                if (!response.isSuccessful()) {
                    throw new ApiException(response, null);
                }
                JSONObject json = new JSONObject(response.body().string());
                JSONObject features = json.optJSONObject("features");
                for (Feature feature : Feature.values()) {
                    // Only the features the response names are set; every other feature keeps its
                    // earlier value. A non-boolean value throws JSONException, which fails the
                    // whole load.
                    if (features != null && features.has(feature.name())) {
                        ChannelManager.getInstance().setFeatureEnabled(feature, features.getBoolean(feature.name()));
                    }
                }
                return DordavioCustomer.fromJson(json);
            }
        }).subscribeOn(BackgroundScheduler.instance());
    }
}
