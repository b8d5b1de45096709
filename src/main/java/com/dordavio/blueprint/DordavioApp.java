/*
 * The Application subclass keeps process-wide statics: the logger, the energy bridge, the
 * signed-in customer and site, the selected account and the current activity. onCreate prepares
 * them in a fixed order: the logger, then initializeApp, then Koin, then the toaster's context,
 * then activity tracking.
 */
package com.dordavio.blueprint;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;

import com.dordavio.blueprint.commons.logger.Logger;
import com.dordavio.blueprint.devices.model.energybridge.EnergyBridge;
import com.dordavio.blueprint.domain.customer.Site;
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences;
import com.dordavio.blueprint.toaster.Toaster;

/**
 * Static fields with same-named getters serve both Kotlin property and Java getter callers.
 */
public class DordavioApp extends Application {

    public static Logger logger;
    public static EnergyBridge energyBridge;

    public static Logger getLogger() {
        return logger;
    }

    /** The signed-in customer and the selected site. */
    public static int currentCustomerId;
    /**
     * Stays 0 until AppState.setCustomerSiteId sets it.
     */
    public static int siteId;
    /**
     * Holds an Activity statically; CurrentActivityCallbacks clears it when that activity is
     * destroyed.
     */
    public static Activity currentActivity;
    public static Site site;
    /**
     * Created when the class loads, before onCreate runs.
     */
    public static NonVolatileSharedPreferences nonVolatileSharedPref = new NonVolatileSharedPreferences();

    public static int getCurrentCustomerId() {
        return currentCustomerId;
    }

    public static int getSiteId() {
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

    /** The signed-in account, whose device certificate the MQTT connection presents. */
    public static Account selectedAccount;

    public static Account getSelectedAccount() {
        return selectedAccount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made first, because log() drops messages while the logger is null; whatever the later
        // steps log is then written out.
        logger = new Logger();
        BlueprintInitializationKt.initializeApp(this);
        // Koin starts before any activity exists, so HomeActivity's Koin lookups find the modules.
        AppModulesKt.startAppKoin(this);
        Toaster.context = this;
        // Registered during onCreate, so the callbacks see every activity of the process from the
        // first one.
        registerActivityLifecycleCallbacks(new CurrentActivityCallbacks());
    }
}
