/*
 * One shared instance exposes a firmware version held in a final field, fixed when the instance is
 * made.
 */
package com.dordavio.blueprint.mqtt.nucleus;

/** The energy bridge's Nucleus firmware, with the version it last reported. */
public class Nucleus {

    private static final Nucleus instance = new Nucleus();
    private final String version = "";

    public static Nucleus getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }
}
