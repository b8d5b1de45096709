/*
 * Names the radio protocols a device item can list; ZIGBEE is the only value.
 */
package com.dordavio.blueprint.mqttdevices.device.metadata;

/** The radio protocol a device speaks. */
public enum Protocol {
    ZIGBEE
}
