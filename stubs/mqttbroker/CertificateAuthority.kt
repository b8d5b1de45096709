/*
 * Stand-in for the authority that issues the device certificates the API hands out and the MQTT
 * broker's own certificate. It makes its key and certificate with the JDK's keytool in [dir] and
 * signs each certificate it issues with them.
 */
package mqttbroker

import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class CertificateAuthority(private val dir: File) {
    private val store = File(dir, "authority.p12")
    private val password = "authority"
    private var issued = 0

    init {
        dir.mkdirs()
        keytool("-genkeypair", "-alias", "authority", "-dname", "CN=Test authority", "-ext", "bc:c", "-validity", "3650")
    }

    val certificate: X509Certificate get() = load().getCertificate("authority") as X509Certificate

    /**
     * A new key and a certificate for [name], valid for [days] from [start] (keytool's form,
     * "yyyy/MM/dd HH:mm:ss"; now when null), as a PEM bundle: certificate, PKCS#8 key, authority.
     */
    @Synchronized
    fun issue(name: String, days: Int = 365, start: String? = null): String {
        val alias = "issued${issued++}"
        keytool("-genkeypair", "-alias", alias, "-dname", "CN=$name", "-signer", "authority", "-validity", "$days",
            "-ext", "san=ip:127.0.0.1,dns:localhost", *(start?.let { arrayOf("-startdate", it) } ?: emptyArray()))
        val keyStore = load()
        return pem("CERTIFICATE", keyStore.getCertificate(alias).encoded) +
            pem("PRIVATE KEY", (keyStore.getKey(alias, password.toCharArray()) as PrivateKey).encoded) +
            pem("CERTIFICATE", certificate.encoded)
    }

    /** A TLS socket factory presenting a certificate issued for [name] and trusting this authority. */
    fun socketFactory(name: String): SSLSocketFactory {
        issue(name)
        val keyStore = load()
        val alias = "issued${issued - 1}"
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("key", keyStore.getKey(alias, password.toCharArray()), CharArray(0), keyStore.getCertificateChain(alias))
        }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("authority", certificate) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }.socketFactory
    }

    private fun load() = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }

    private fun pem(type: String, encoded: ByteArray) =
        "-----BEGIN $type-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(encoded)}\n-----END $type-----\n"

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args, "-keyalg", "RSA", "-keysize", "2048",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool: $output" }
    }
}
