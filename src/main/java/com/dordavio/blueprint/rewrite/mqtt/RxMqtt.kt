/*
 * Wraps the callback calls of the Paho Android MQTT client as Rx streams. Connect, disconnect,
 * publish and unsubscribe each become a Single that ends when the action listener fires, and
 * subscribe becomes an Observable of received messages. Every call starts on subscribe, not when
 * the stream is built. A failure without an exception falls back to the shared not-connected
 * throwable. Publish sends the request's JSON to its request topic, and answers arrive through
 * subscriptions to the response topics.
 */
package com.dordavio.blueprint.rewrite.mqtt

import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import io.reactivex.Observable
import io.reactivex.Single
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * This is one shared instance, so its stack trace shows where this file was initialised, not where
 * it is thrown.
 */
val notConnectedToMqttThrowable = Throwable("Not Connected to MQTT")

/**
 * MQTT QoS 1 means at-least-once delivery, so receivers may see the same message more than once.
 */
private const val DEFAULT_QUALITY_OF_SERVICE = 1

/**
 * Success is wrapped in an Outcome, but a failed connect still reaches subscribers as onError, not
 * as a failed Outcome.
 */
fun MqttAndroidClient.rxConnectMvi(connectionOptions: MqttConnectOptions = MqttConnectOptions()): Single<Outcome<IMqttToken>> {
    // The action starts on subscribe. Disposing the Single does not cancel it, and a success after
    // disposal is dropped.
    return Single.create { emitter ->
        connect(connectionOptions).actionCallback = object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                emitter.onSuccess(asyncActionToken.toOutcome())
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                // An error after the Single is disposed goes to the RxJavaPlugins error handler
                // instead of the subscriber.
                emitter.onError(exception ?: notConnectedToMqttThrowable)
            }
        }
    }
}

fun MqttAndroidClient.rxDisconnect(): Single<IMqttToken> {
    return Single.create<IMqttToken> { emitter ->
        disconnect().actionCallback = object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                emitter.onSuccess(asyncActionToken)
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                emitter.onError(exception ?: notConnectedToMqttThrowable)
            }
        }
    }
}

/**
 * The JSON is encoded as UTF-8. retained defaults to false, so the broker keeps no copy for later
 * subscribers.
 */
fun MqttAndroidClient.rxPublish(
        request: MqttRequest,
        deviceUuid: String,
        qualityOfService: Int = DEFAULT_QUALITY_OF_SERVICE,
        retained: Boolean = false): Single<IMqttToken> {
    return Single.create { emitter ->
        publish(
                request.requestTopicUrl(deviceUuid),
                request.toJson().toByteArray(),
                qualityOfService,
                retained
        ).actionCallback = object : IMqttActionListener {
            // Success means the broker accepted the publish at its QoS, not that the device
            // answered; replies come on the response topic.
            override fun onSuccess(asyncActionToken: IMqttToken) {
                emitter.onSuccess(asyncActionToken)
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                emitter.onError(exception ?: notConnectedToMqttThrowable)
            }
        }
    }
}

/**
 * Never completes or errors. After disposal, later messages are dropped, but the broker
 * subscription stays until it is unsubscribed.
 */
fun MqttAndroidClient.rxSubscribe(
        topic: String,
        qualityOfService: Int = DEFAULT_QUALITY_OF_SERVICE): Observable<PwlyMqttMessage> {
    // Each subscription to this Observable calls subscribe again with a new listener. Messages
    // carry the topic passed in, which may be a wildcard filter rather than the exact topic, and
    // they arrive on the client's callback thread.
    return Observable.create { emitter ->
        subscribe(topic, qualityOfService, IMqttMessageListener { _, message: MqttMessage ->
            emitter.onNext(PwlyMqttMessage(topic, message))
        })
    }
}

/**
 * The topic is rebuilt with toFullUrl, so this matches a subscription only when that subscription
 * used the same path and uuid.
 */
fun MqttAndroidClient.rxUnsubscribe(topic: PwlyMqttTopic, deviceUuid: String): Single<IMqttToken> {
    return Single.create<IMqttToken> { emitter ->
        unsubscribe(
                topic.toFullUrl(deviceUuid)
        ).actionCallback = object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                emitter.onSuccess(asyncActionToken)
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                emitter.onError(exception ?: notConnectedToMqttThrowable)
            }
        }
    }
}
