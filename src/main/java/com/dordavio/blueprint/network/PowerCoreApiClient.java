/*
 * Talks to the API over OkHttp and keeps the host name, the service network id and both tokens in
 * one private SharedPreferences file. Sign-in and token refresh go through a bare OkHttpClient of
 * its own, while the service network fetch uses the client Koin provides. signIn stores both
 * tokens, invalidateAuthToken trades the stored refresh token for a new auth token, and signOut
 * removes both. Every write uses apply, so the new value is readable in memory at once and reaches
 * disk later.
 */
package com.dordavio.blueprint.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavio.blueprint.apiclient.clients.ApiClient;
import com.dordavio.blueprint.apiclient.exceptions.ApiException;
import com.dordavio.blueprint.appstate.AppState;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import java.io.IOException;

import io.reactivex.Maybe;
import io.reactivex.Single;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The client of the app's API. Its host name and service network id are settings, kept in the
 * "api_client" preferences, with the auth token and the refresh token the sign-in stored.
 */
public class PowerCoreApiClient implements ApiClient {

    /**
     * Used whenever the preferences hold no host name of their own.
     */
    public static final String DEFAULT_HOST_NAME = "https://coreapi.example";
    /**
     * Used until a network id is saved, and again after resetServiceNetworkId removes the saved
     * one.
     */
    public static final int DEFAULT_SERVICE_NETWORK_ID = 5;
    private static final String KEY_HOST_NAME = "host_name", KEY_SERVICE_NETWORK_ID = "service_network_id";
    private static final String KEY_AUTH_TOKEN = "auth_token", KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * The media type of every JSON body this client posts.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Asks for tokens; it carries no auth header itself. */
    private final OkHttpClient tokenClient = new OkHttpClient();

    private final SharedPreferences settings;

    private PowerCoreApiClient(Context context) {
        settings = context.getSharedPreferences("api_client", Context.MODE_PRIVATE);
    }

    public static PowerCoreApiClient create(Context context) {
        // Holding the application context keeps the client from retaining the activity or service
        // that created it.
        return new PowerCoreApiClient(context.getApplicationContext());
    }

    public String getHostName() {
        // Each read goes to the preferences, so a value saved with setHostName shows up on the
        // next call.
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

    @Override
    public String getAuthToken() {
        return settings.getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * Drops the auth token and asks the API for a new one with the refresh token; the new token is
     * kept and returned, or null when there is no refresh token or the API refuses it.
     */
    @Override
    public String invalidateAuthToken() {
        // The old token is removed first, so a failed refresh leaves no auth token stored at all.
        settings.edit().remove(KEY_AUTH_TOKEN).apply();
        String refreshToken = settings.getString(KEY_REFRESH_TOKEN, null);
        // With no refresh token stored, nothing can be traded, so no request is made.
        if (refreshToken == null) {
            return null;
        }
        try {
            Request request = new Request.Builder().url(getHostName() + "/auth/token")
                    .post(RequestBody.create(JSON, new JSONObject().put("refreshToken", refreshToken).toString()))
                    .build();
            // The call runs synchronously on the calling thread, so Android requires this method
            // to run off the main thread.
            try (Response response = tokenClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return null;
                }
                // A successful body without authToken throws JSONException, which the catch turns
                // into a null result.
                String authToken = new JSONObject(response.body().string()).getString("authToken");
                settings.edit().putString(KEY_AUTH_TOKEN, authToken).apply();
                return authToken;
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Signs the user in with email and password when subscribed: the tokens the API gives are
     * kept and the user's customer id is emitted. A refused sign-in fails with an ApiException
     * holding the response (401).
     */
    public Single<Integer> signIn(String email, String password) {
        // Nothing is sent until subscription, and each subscription signs in again.
        return Single.fromCallable(() -> {
            Request request = new Request.Builder().url(getHostName() + "/auth/login")
                    .post(RequestBody.create(JSON, new JSONObject().put("email", email).put("password", password).toString()))
                    .build();
            try (Response response = tokenClient.newCall(request).execute()) {
                // The ApiException holds the response, whose status code LoginActivity reads to
                // tell a refused sign-in from other failures.
                if (!response.isSuccessful()) {
                    throw new ApiException(response, null);
                }
                JSONObject body = new JSONObject(response.body().string());
                // If either token field is missing, getString throws before apply and nothing is
                // saved. A missing customerId, however, throws only after both tokens have been
                // saved.
                settings.edit().putString(KEY_AUTH_TOKEN, body.getString("authToken"))
                        .putString(KEY_REFRESH_TOKEN, body.getString("refreshToken")).apply();
                return body.getInt("customerId");
            }
        });
    }

    /** Forgets the signed-in user's tokens. */
    public void signOut() {
        // The host name and network id stay, so the next sign-in goes to the same environment.
        settings.edit().remove(KEY_AUTH_TOKEN).remove(KEY_REFRESH_TOKEN).apply();
    }

    /** Fetches the service network's settings when subscribed and keeps them in AppState. */
    public Maybe<ServiceNetwork> getServiceNetwork() {
        return Maybe.fromCallable(() -> {
            // The host and network id are read at subscription time, not when the Maybe is built.
            Request request = new Request.Builder().url(getHostName() + "/serviceNetworks/" + getServiceNetworkId()).build();
            try (Response response = KoinJavaComponent.get(OkHttpClient.class).newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A failed status becomes an IOException naming the status code and the URL,
                    // which errors the Maybe.
                    throw new IOException(response.code() + " from " + request.url());
                }
                ServiceNetwork serviceNetwork = ServiceNetwork.fromJson(new JSONObject(response.body().string()));
                // AppState is updated before the value is emitted, so subscribers already find the
                // new network there.
                AppState.serviceNetwork = serviceNetwork;
                return serviceNetwork;
            }
        });
    }
}
