/*
 * Declares the actions an activity sends to its MQTT view models and the changes they produce.
 * These cover key-store loading results, connection progress, and the connection state the reducer
 * builds.
 */
package com.dordavio.blueprint.rewrite.mvi.core.ui

import java.security.KeyStore

import org.eclipse.paho.client.mqttv3.IMqttToken

/** What an activity asks of its MQTT view models. */
sealed class MVIActivityAction {
    object GetKeyStoreAction : MVIActivityAction()
    object ConnectToMqttAction : MVIActivityAction()
}

sealed class KeyStoreChange {
    object KeyStoreLoading : KeyStoreChange()
    data class KeyStoreLoaded(val keyStore: KeyStore) : KeyStoreChange()
    data class KeyStoreError(val error: Throwable) : KeyStoreChange()
}

sealed class MqttConnectionChange {
    object MqttConnecting : MqttConnectionChange()
    data class MqttConnected(val token: IMqttToken) : MqttConnectionChange()
    data class MqttConnectionError(val error: Throwable) : MqttConnectionChange()
}

/**
 * The all-default instance is the seed state, which MqttConnectionStateFilter drops.
 */
data class MqttConnectionState(val connecting: Boolean = false, val connected: Boolean = false, val error: Throwable? = null)
