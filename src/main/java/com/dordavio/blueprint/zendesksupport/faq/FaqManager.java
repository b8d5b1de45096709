/*
 * init stores the application context, so no activity is held by this class.
 */
package com.dordavio.blueprint.zendesksupport.faq;

import android.content.Context;

/** The FAQ pages, shown in the app's context. */
public class FaqManager {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
