package com.dordavio.blueprint;

import android.app.Application;

import com.dordavio.blueprint.commons.logger.Logger;
import com.dordavio.blueprint.toaster.Toaster;

/**
 * Static fields with same-named getters serve both Kotlin property and Java getter callers.
 */
public class DordavioApp extends Application {

    public static Logger logger;

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new Logger();
        BlueprintInitializationKt.initializeApp(this);
        AppModulesKt.startAppKoin(this);
        Toaster.context = this;
    }
}
