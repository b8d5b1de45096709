/*
 * Writes error and info lines to Android's log. String.valueOf turns a null message into the text
 * "null".
 */
package com.dordavio.blueprint.commons.logger;

/** The app's log lines, under a tag; messages may be null. */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
