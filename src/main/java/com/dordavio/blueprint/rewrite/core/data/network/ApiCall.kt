/*
 * Runs HTTP calls to the API host as Singles of an Outcome. The request is built and sent only on
 * subscribe, blocking the subscriber's thread, so callers choose the scheduler.
 */
package com.dordavio.blueprint.rewrite.core.data.network

import com.dordavio.blueprint.network.PowerCore
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.attempt

import io.reactivex.Single

import java.io.IOException

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

private val JSON = MediaType.get("application/json; charset=utf-8")

/**
 * Calls [path] on the API host set in the API client when subscribed; the reply body, or a Fail for
 * a failed call or an unsuccessful code.
 */
fun OkHttpClient.apiCall(method: String, path: String, body: JSONObject? = null): Single<Outcome<String>> =
    Single.fromCallable {
        attempt {
            // The path is appended as plain text to the host name, so it must begin with a slash.
            val request = Request.Builder()
                .url(PowerCore.apiClient().hostName + path)
                .method(method, body?.let { RequestBody.create(JSON, it.toString()) })
                .build()
            // use closes the response even when the code check throws, so the connection is
            // released.
            newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("${response.code()} from ${request.url()}")
                // The whole body is read as text before the response closes.
                response.body()!!.string()
            }
        }
    }
