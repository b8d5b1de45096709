package com.dordavio.blueprint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordavio.blueprint.BuildConfig;

/** The build's switches and the app's default preferences. */
public class SettingsHelper {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static boolean isLeak() {
        return "leak".equals(BuildConfig.BUILD_TYPE);
    }

    /** Debug and leak builds show development features. */
    public static boolean shouldShowDevelopmentFeatures() {
        return isDebug() || isLeak();
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The MQTT broker host the app connects to. */
    public static String getMqttEnvironment(Context context) {
        return getPreferences(context).getString("mqtt_environment", "mqtt.example");
    }

    public static void saveMqttEnvironment(Context context, String host) {
        getPreferences(context).edit().putString("mqtt_environment", host).apply();
    }
}
