/*
 * Builds a new MqttAndroidClient on every call, giving it a freshly generated client id and the
 * broker URL worked out from the application's MQTT host setting; the definition parameters are
 * ignored.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.di

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.MqttClient
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MqttClientFactory : ((Scope, DefinitionParameters) -> MqttAndroidClient) {
    override fun invoke(scope: Scope, params: DefinitionParameters): MqttAndroidClient {
        val clientId = MqttClient.generateClientId()
        return MqttAndroidClient(scope.androidApplication(), brokerUrl(scope.androidApplication()), clientId)
    }
}
