/*
 * OkHttp interceptor that stops early without a network, sends the API client's token as the
 * Authorization header, and retries once with a new token. On a 401 or 500 reply it asks the
 * client to invalidate its token, blocking the calling thread until that returns. A non-empty new
 * token triggers one retry; otherwise the first response is passed on.
 */
package com.dordavio.blueprint.apiclient.internal.interceptors

import android.content.Context
import android.text.TextUtils

import com.dordavio.blueprint.apiclient.clients.ApiClient
import com.dordavio.blueprint.apiclient.exceptions.NoConnectivityException
import com.dordavio.blueprint.commons.log
import com.dordavio.blueprint.commons.logger.Logger
import com.dordavio.blueprint.commons.utils.NetworkUtil

import java.io.IOException

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

open class BasicAuthInterceptor(private val context: Context, private val apiClient: ApiClient?) : Interceptor {
    private val LOG_TAG = "BasicAuthReqInt"
    private val AUTHORIZATION_HEADER = "Authorization"
    private val RESPONSE_UNAUTHORIZED = 401
    private val RESPONSE_NOT_FOUND = 404
    private val RESPONSE_INTERNAL_SERVER_ERROR = 500
    private val RESPONSE_HTTP_RANK_2XX = 2
    private val RESPONSE_HTTP_CLIENT_ERROR = 4
    private val RESPONSE_HTTP_SERVER_ERROR = 5

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Throws before any request is built or sent when no network is reported.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            throw NoConnectivityException()
        }

        // A null client or null token gives an empty header value, not a missing header.
        val authToken = apiClient?.getAuthToken()
        log(LOG_TAG, "current authToken set=${!authToken.isNullOrEmpty()}", Logger.Filter.RETROFIT)

        var request = chain.request()
        request = request.newBuilder().addHeader(AUTHORIZATION_HEADER, authToken
                ?: "").build()
        log(LOG_TAG, request.url().toString(), Logger.Filter.RETROFIT)

        val response = chain.proceed(request)
        // Only 401 and 500 lead to a token refresh; other codes, including 404, return the first
        // response unchanged.
        if (response.code() == RESPONSE_UNAUTHORIZED || response.code() == RESPONSE_INTERNAL_SERVER_ERROR) {
            // With a null client this yields null, so the first response is returned without a
            // retry.
            val maybeNewAuthToken: String? = runBlocking {
                apiClient?.invalidateAuthToken()
            }
            log(LOG_TAG, "invalidated authToken set=${!maybeNewAuthToken.isNullOrEmpty()}", Logger.Filter.RETROFIT)
            log(LOG_TAG, "different token=${maybeNewAuthToken != authToken}", Logger.Filter.RETROFIT)
            log(LOG_TAG, request.url().toString(), Logger.Filter.RETROFIT)
            if (!TextUtils.isEmpty(maybeNewAuthToken)) {
                // The request is rebuilt from chain.request() because addHeader appends. Reusing
                // the first request would send two Authorization headers. The first response is
                // closed, or OkHttp refuses the new request while its body is open.
                response.close()
                request = chain.request().newBuilder().addHeader(AUTHORIZATION_HEADER, maybeNewAuthToken!!).build()
                // The retry's response is returned as is, so a second 401 or 500 is not retried
                // again.
                return chain.proceed(request)
            } else {
                return response
            }
        }

        return response
    }
}
