/*
 * Builds the app's OkHttp client as a Koin definition function, giving every call a 100-second
 * overall timeout and running each request through AuthInterceptor and then a BASIC-level logging
 * interceptor.
 */
package com.dordavio.blueprint.rewrite.core.data.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OkHttpClientFactory: Function2<Scope, DefinitionParameters, OkHttpClient> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()
            .callTimeout(100, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor)

        // log network activity
        val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

        // The logger is added after AuthInterceptor, so it logs each request line as that
        // interceptor passed it on.
        return httpClientBuilder.addInterceptor(loggingInterceptor).build()
    }

}
