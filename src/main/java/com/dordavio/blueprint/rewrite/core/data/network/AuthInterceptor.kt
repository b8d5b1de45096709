/*
 * An OkHttp interceptor that makes a new basic auth interceptor for each request, so every call
 * uses whatever API client is current at that time.
 */
package com.dordavio.blueprint.rewrite.core.data.network

import com.dordavio.blueprint.apiclient.internal.interceptors.BasicAuthInterceptor
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.PowerCore

import okhttp3.Interceptor
import okhttp3.Response

/** The app's BasicAuthInterceptor, on the app's context and its current API client. */
object AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        BasicAuthInterceptor(AppState.context, PowerCore.apiClient()).intercept(chain)
}
