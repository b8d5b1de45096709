/*
 * Reads fixed details of the device's build from Android's Build constants.
 */
package com.dordavio.blueprint.commons.utils;

import android.os.Build;

/** The device's platform details. */
public class SystemUtil {

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBuildDisplayId() {
        return Build.DISPLAY;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
