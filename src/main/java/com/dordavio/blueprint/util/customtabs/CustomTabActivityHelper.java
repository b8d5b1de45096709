/*
 * Binds a Custom Tabs service once and warms up the browser when the connection arrives, then
 * unbinds on request. The connection field serves as both the binding and the guard against a
 * second bind.
 */
package com.dordavio.blueprint.util.customtabs;

import android.app.Activity;
import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/** Keeps a Custom Tabs service bound while an activity is started, so links open faster. */
public class CustomTabActivityHelper {

    private CustomTabsServiceConnection connection;

    public void bindCustomTabsService(Activity activity) {
        if (connection != null) return;
        String packageName = CustomTabsClient.getPackageName(activity, null);
        // When no browser supports Custom Tabs, nothing is bound and the connection stays null.
        if (packageName == null) return;
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that a later call to bindCustomTabsService binds again.
                connection = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) return;
        activity.unbindService(connection);
        // Cleared so the helper can be bound again later.
        connection = null;
    }
}
