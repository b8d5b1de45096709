/*
 * Shared Robolectric helpers: signInApp points the app at a running ApiServer as its customer with
 * a stored refresh token, and waitFor polls a condition while draining the main looper.
 */
package com.dordavio.blueprint

import android.os.Looper
import apiserver.ApiServer
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.network.PowerCore
import org.robolectric.Shadows.shadowOf

/** Points the app at this API stand-in, signed in as its customer. */
fun ApiServer.signInApp() {
    PowerCore.apiClient().hostName = url
    // commit writes synchronously, so the token is stored before this function returns.
    AppState.context.getSharedPreferences("api_client", 0).edit().putString("refresh_token", refreshToken).commit()
    DordavioApp.currentCustomerId = customerId
    DordavioApp.siteId = siteId
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, for 30 s at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        // Each pass sleeps 10 ms and then runs all due main-looper tasks; past 30 s, check throws
        // IllegalStateException and fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}
