package com.dordavio.blueprint;

import android.app.Activity;
import android.app.Application;

import com.dordavio.blueprint.commons.logger.Logger;
import com.dordavio.blueprint.devices.model.energybridge.EnergyBridge;
import com.dordavio.blueprint.domain.customer.Site;

/**
 * Static fields with same-named getters serve both Kotlin property and Java getter callers.
 */
public class DordavioApp extends Application {

    public static Logger logger;
    public static EnergyBridge energyBridge;

    public static Logger getLogger() {
        return logger;
    }

    public static String siteId;
    public static Site site;
    public static Activity currentActivity;

    public static String getSiteId() {
        return siteId;
    }

    public static Site getSite() {
        return site;
    }

    public static EnergyBridge getEnergyBridge() {
        return energyBridge;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new Logger();
        BlueprintInitializationKt.initializeApp(this);
        AppModulesKt.startAppKoin(this);
    }
}
