/*
 * Builds the time-of-use help page address by parsing the API client's host name as a URI and
 * appending two path segments.
 */
package com.dordavio.blueprint.network.util;

import android.net.Uri;

import com.dordavio.blueprint.network.PowerCore;

/** Builds links to the pages served beside the API, on the API client's host. */
public class URLBuilder {

    public static Uri buildToTimeOfUseUrl() {
        return Uri.parse(PowerCore.apiClient().getHostName()).buildUpon()
                .appendPath("help").appendPath("time-of-use").build();
    }
}
