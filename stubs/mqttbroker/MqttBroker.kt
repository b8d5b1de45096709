/*
 * Stand-in for the MQTT broker the app connects to: Debian's mosquitto, run on 127.0.0.1 on a free
 * port with TLS, asking every client for a certificate issued by [authority].
 */
package mqttbroker

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket

class MqttBroker(private val authority: CertificateAuthority, private val dir: File) : Closeable {
    val port = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private lateinit var process: Process

    /** The host setting that points the app at this broker. */
    val host get() = "127.0.0.1:$port"
    val url get() = "ssl://$host"

    fun start(): MqttBroker {
        val bundle = authority.issue("127.0.0.1")
        val pems = Regex("-----BEGIN [A-Z ]+-----[^-]+-----END [A-Z ]+-----\n").findAll(bundle).map { it.value }.toList()
        File(dir, "broker.pem").writeText(pems[0])
        File(dir, "broker.key").writeText(pems[1])
        File(dir, "authority.pem").writeText(pems[2])
        val config = File(dir, "mosquitto.conf")
        config.writeText(
            """
            listener $port 127.0.0.1
            cafile ${dir.path}/authority.pem
            certfile ${dir.path}/broker.pem
            keyfile ${dir.path}/broker.key
            require_certificate true
            use_identity_as_username true
            persistence false
            user ${System.getProperty("user.name")}
            log_dest stderr
            """.trimIndent() + "\n"
        )
        val binary = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).exists() } ?: "mosquitto"
        process = ProcessBuilder(binary, "-c", config.path).redirectErrorStream(true).redirectOutput(File(dir, "mosquitto.log")).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "mosquitto: " + File(dir, "mosquitto.log").readText() }
            Thread.sleep(50)
        }
        return this
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
