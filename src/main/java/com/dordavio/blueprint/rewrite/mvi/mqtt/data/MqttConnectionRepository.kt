/*
 * Opens an MQTT connection authenticated by a saved client certificate: connect loads the
 * certificate and private key for the selected account and site, builds connect options from them
 * and connects the given client. The returned Single errors with a timeout if no outcome arrives
 * within five seconds.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.data

import android.content.Context

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.mqtt.createConnectOptions
import com.dordavio.blueprint.rewrite.mqtt.rxConnectMvi
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.security.CertificateOperations

import io.reactivex.Single

import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttToken

class MqttConnectionRepository(
    private val mqttAndroidClient: MqttAndroidClient,
    private val context: Context
) {

    fun connect(): Single<Outcome<IMqttToken>> {
        // Account and site are read from app-wide state on each call, so connect uses whatever is
        // selected at the moment it runs.
        val certificate: X509Certificate = CertificateOperations.getSavedCertificate(
            context,
            DordavioApp.selectedAccount,
            DordavioApp.siteId
        )
        val secret: PrivateKey = CertificateOperations.getSavedPrivateKey(
            context,
            DordavioApp.selectedAccount,
            DordavioApp.siteId
        )
        return mqttAndroidClient.rxConnectMvi(
            createConnectOptions(
                context,
                certificate,
                secret
            )
        )
            .timeout(5, TimeUnit.SECONDS)
    }
}
