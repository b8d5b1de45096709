/*
 * One shared instance holds the broker uuid. It is null until setBrokerUuid is first called, and
 * any caller can replace it later.
 */
package com.dordavio.blueprint.mqtt.messaging;

/** The app's MQTT session, with the uuid of the broker it talks to. */
public class MqttManager {

    private static final MqttManager instance = new MqttManager();
    private String brokerUuid;

    public static MqttManager sharedManager() {
        return instance;
    }

    public String getBrokerUuid() {
        return brokerUuid;
    }

    public void setBrokerUuid(String brokerUuid) {
        this.brokerUuid = brokerUuid;
    }
}
