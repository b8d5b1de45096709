/*
 * Names the device kinds a device item can carry; ENERGY_BRIDGE is the only value.
 */
package com.dordavio.blueprint.mqttdevices.device.metadata;

/** The kind of a device. */
public enum Type {
    ENERGY_BRIDGE
}
