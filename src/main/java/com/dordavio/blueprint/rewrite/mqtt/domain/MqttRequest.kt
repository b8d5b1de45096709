package com.dordavio.blueprint.rewrite.mqtt.domain

/** A request sent over MQTT, with its payload. */
sealed class MqttRequest(val payload: Map<String, Any>) {
    class DeviceSummationData(payload: Map<String, Any>) : MqttRequest(payload)
}
