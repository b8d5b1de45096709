/*
 * Keeps the application context that init stores, which is null until init runs.
 */
package com.dordavio.blueprint.data.db;

import android.content.Context;

/** Holds the context the app's databases are opened in. */
public class DatabaseManager {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
