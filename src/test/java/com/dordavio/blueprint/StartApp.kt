package com.dordavio.blueprint

import apiserver.ApiServer
import energybridge.EnergyBridgeDevice
import mqttbroker.CertificateAuthority
import mqttbroker.MqttBroker
import com.dordavio.blueprint.util.SettingsHelper
import java.nio.file.Files
import com.dordavio.blueprint.network.PowerCore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start under Robolectric: `mvn -q test -Dtest=StartApp` (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Started ${app.javaClass.name}: ${app.getString(R.string.app_name)}")
        // The API server's stand-in, with the host-name setting pointed at it.
        ApiServer(File("stubs/apiserver/api-data.json")).start().use { server ->
            PowerCore.apiClient().hostName = server.url
            app.getSharedPreferences("api_client", 0).edit().putString("refresh_token", server.refreshToken).commit()
            println("API at ${server.url}, service network valid: ${PowerCore.apiClient().serviceNetwork.blockingGet().isValid}")
            // The MQTT broker and the energy bridge, with the MQTT host setting pointed at the broker.
            val dir = Files.createTempDirectory("mqtt").toFile()
            server.certificateAuthority = CertificateAuthority(dir)
            MqttBroker(server.certificateAuthority!!, dir).start().use { broker ->
                SettingsHelper.saveMqttEnvironment(app, broker.host)
                val bridge = EnergyBridgeDevice(File("stubs/apiserver/api-data.json"), broker.url, server.certificateAuthority!!.socketFactory("bridge"))
                bridge.start(eventPeriodSeconds = 10).use { println("MQTT broker at ${broker.url}, energy bridge ${it.uuid}") }
            }
            dir.deleteRecursively()
        }
    }
}
