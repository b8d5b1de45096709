package com.dordavio.blueprint.rewrite.mqtt

import org.eclipse.paho.client.mqttv3.MqttMessage

/** A message received on [topic]. */
data class PwlyMqttMessage(val topic: String, val message: MqttMessage)
