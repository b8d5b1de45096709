/*
 * Tracks the foreground activity in DordavioApp.currentActivity through the lifecycle callbacks
 * the application registers. Creation and resumption set it, and destruction clears it. The other
 * callbacks leave it as it is.
 */
package com.dordavio.blueprint;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Keeps DordavioApp.currentActivity on the activity last created or resumed. */
class CurrentActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DordavioApp.currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DordavioApp.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A newer activity may already be current when an older one is destroyed. If A opens B, B
        // becomes current, and A's later destruction leaves B in place.
        if (DordavioApp.currentActivity == activity) {
            DordavioApp.currentActivity = null;
        }
    }
}
