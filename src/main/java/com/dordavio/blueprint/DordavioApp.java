package com.dordavio.blueprint;

import android.app.Application;

import com.dordavio.blueprint.commons.logger.Logger;
import com.dordavio.blueprint.devices.model.energybridge.EnergyBridge;

/**
 * Static fields with same-named getters serve both Kotlin property and Java getter callers.
 */
public class DordavioApp extends Application {

    public static Logger logger;
    public static EnergyBridge energyBridge;

    public static Logger getLogger() {
        return logger;
    }

    public static EnergyBridge getEnergyBridge() {
        return energyBridge;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new Logger();
        BlueprintInitializationKt.initializeApp(this);
        AppModulesKt.startAppKoin(this);
    }
}
