/*
 * Exposes the repository's MQTT connect call as a use case, returning either the connection token
 * or the failure as an Outcome.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.domain

import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.data.MqttConnectionRepository

import io.reactivex.Single

import org.eclipse.paho.client.mqttv3.IMqttToken

class ConnectToMqttUseCase(private val repository: MqttConnectionRepository) : UseCase {
    fun execute(): Single<Outcome<IMqttToken>> = repository.connect()
}
