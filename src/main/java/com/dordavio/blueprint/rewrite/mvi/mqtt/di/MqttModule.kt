package com.dordavio.blueprint.rewrite.mvi.mqtt.di

import org.koin.dsl.module

const val brokerUrl = "ssl://mqtt.broker.example:8883"

val mqttModule = module {
    // A factory definition builds a new client, with its own client id, on every injection.
    factory { MqttClientFactory.invoke(this, it) }
}
