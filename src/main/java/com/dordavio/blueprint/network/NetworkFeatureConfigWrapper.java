/*
 * Static shortcuts that read the minimum app version and the Eb request terms URL from whichever
 * service network AppState holds at the moment of the call.
 */
package com.dordavio.blueprint.network;

import com.dordavio.blueprint.appstate.AppState;

/** The feature settings of the service network's config as last fetched. */
public class NetworkFeatureConfigWrapper {

    public static int getMinVersionRequired() {
        return AppState.getServiceNetwork().getMinVersionRequired();
    }

    public static String getEbRequestTermsAndConditionsUrl() {
        return AppState.getServiceNetwork().getEbRequestTermsAndConditionsUrl();
    }
}
