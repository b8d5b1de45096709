/*
 * Builds MQTT connect options whose TLS socket factory presents the device certificate and key,
 * and checks the broker against the saved authorities. Both key stores exist only in memory, and
 * load(null) makes each one empty.
 */
package com.dordavio.blueprint.rewrite.mqtt

import android.content.Context

import com.dordavio.blueprint.security.CertificateOperations

import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import org.eclipse.paho.client.mqttv3.MqttConnectOptions

/**
 * Options for a TLS connection that presents [certificate] and [key] to the broker. The broker is
 * trusted when an authority of the saved certificates issued its certificate, or else by the
 * platform's authorities.
 */
fun createConnectOptions(context: Context, certificate: X509Certificate, key: PrivateKey): MqttConnectOptions {
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        load(null)
        // The key is stored under an empty password, and the key manager factory is given the same
        // password so it can read the key back.
        setKeyEntry("device", key, CharArray(0), arrayOf(certificate))
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }.keyManagers
    // An empty list becomes null rather than an empty store, because an empty store would trust no
    // broker.
    val authorities = CertificateOperations.getSavedAuthorities(context).takeIf { it.isNotEmpty() }?.let { certificates ->
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            // Each authority has its own alias, since entries under one alias would replace each
            // other.
            certificates.forEachIndexed { i, authority -> setCertificateEntry("authority$i", authority) }
        }
    }
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(authorities) }.trustManagers
    return MqttConnectOptions().apply {
        socketFactory = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }.socketFactory
        // With a clean session the broker keeps no subscriptions between connections, so topics
        // must be subscribed again after each connect.
        isCleanSession = true
    }
}
