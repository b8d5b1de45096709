/*
 * Opens a store listing through a market-scheme view intent started for a result.
 */
package com.dordavio.blueprint.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Google Play helpers. */
public class GmsHelper {

    /** Opens the app's store listing; the result comes back under the request code. */
    public static void openPlayStoreListing(Activity activity, String packageName, int requestCode) {
        // If no installed app handles the market scheme, startActivityForResult throws
        // ActivityNotFoundException.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)), requestCode);
    }
}
