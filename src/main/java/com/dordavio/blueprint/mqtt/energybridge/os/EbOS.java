/*
 * Holds one shared instance whose version sits in a final field, fixed when the instance is made.
 */
package com.dordavio.blueprint.mqtt.energybridge.os;

/** The energy bridge's operating system, with the version it last reported. */
public class EbOS {

    private static final EbOS instance = new EbOS();
    private final String version = "";

    public static EbOS getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }
}
