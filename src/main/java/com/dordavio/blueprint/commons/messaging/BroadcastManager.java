/*
 * Manages the messages sent to the app's Handlers.
 */
package com.dordavio.blueprint.commons.messaging;

import android.os.Handler;

/** App-wide messages delivered to registered handlers. */
public class BroadcastManager {

    /** Stops delivering to the handler and drops what is pending for it. */
    public static void unregister(Handler handler) {
        // A null token makes the Handler remove every pending callback and message.
        handler.removeCallbacksAndMessages(null);
    }
}
