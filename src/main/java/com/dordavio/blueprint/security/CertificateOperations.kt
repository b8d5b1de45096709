/*
 * Parses PEM bundles into an in-memory PKCS12 key store. It keeps the raw bundle in one file per
 * account and site, and the bundle's extra certificates in a single authority file shared by all
 * of them. saveCertificate parses before writing, so a bundle that fails to parse is never stored.
 * The getters re-read and re-parse the saved file on every call. The device entry always sits
 * under one fixed alias with an empty password, and any further certificates become separate
 * authority entries.
 */
package com.dordavio.blueprint.security

import android.accounts.Account
import android.content.Context
import android.util.Base64

import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The device certificates the API issues, kept per account and site: a PEM bundle of the device
 * certificate, its private key (PKCS#8) and the authority that issued it, which the broker's own
 * certificate is checked against.
 */
object CertificateOperations {
    private const val ALIAS = "device"
    /**
     * Matches a whole PEM block whose END label repeats its BEGIN label. Group 1 is the label and
     * group 2 the base64 body, so a block whose labels differ is not matched at all.
     */
    private val PEM = Regex("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----")

    /**
     * A null account maps to the name none, so site 7 without an account is stored as none_7.pem.
     */
    private fun file(context: Context, account: Account?, siteId: Int) =
        File(context.filesDir, "certificates/${account?.name ?: "none"}_$siteId.pem")

    /**
     * Shared by every account and site, and overwritten by each save whose bundle carries
     * authorities.
     */
    private fun authorityFile(context: Context) = File(context.filesDir, "certificates/authority.pem")

    /** Saves a bundle, after checking that it holds a certificate and its key. */
    fun saveCertificate(context: Context, account: Account?, siteId: Int, bundle: ByteArray) {
        val keyStore = parse(String(bundle))
        val target = file(context, account, siteId)
        // mkdirs creates the certificates directory on the first save. writeBytes replaces any
        // earlier bundle saved for the same account and site.
        target.parentFile!!.mkdirs()
        target.writeBytes(bundle)
        // Every alias except the device entry is one of the authority entries that parse created.
        val authorities = keyStore.aliases().toList().filter { it != ALIAS }.map { keyStore.getCertificate(it) as X509Certificate }
        // A bundle holding only the device certificate leaves the earlier authority file as it
        // was.
        if (authorities.isNotEmpty()) authorityFile(context).writeText(authorities.joinToString("") { it.toPem() })
    }

    fun deleteSavedCertificate(context: Context, account: Account?, siteId: Int) {
        file(context, account, siteId).delete()
    }

    /** The saved key store; throws when none is saved. */
    fun getSavedKeyStore(context: Context, account: Account?, siteId: Int): KeyStore =
        parse(file(context, account, siteId).readText())

    fun getSavedCertificate(context: Context, account: Account?, siteId: Int): X509Certificate =
        getSavedKeyStore(context, account, siteId).getCertificate(ALIAS) as X509Certificate

    fun getSavedPrivateKey(context: Context, account: Account?, siteId: Int): PrivateKey =
        getSavedKeyStore(context, account, siteId).getKey(ALIAS, CharArray(0)) as PrivateKey

    /** The authorities of the saved certificates; empty before any is saved. */
    fun getSavedAuthorities(context: Context): List<X509Certificate> =
        authorityFile(context).takeIf { it.exists() }?.readText()?.let { pems(it, "CERTIFICATE").map(::certificate) } ?: emptyList()

    private fun parse(bundle: String): KeyStore {
        val certificates = pems(bundle, "CERTIFICATE").map(::certificate)
        // single throws unless the bundle holds exactly one PRIVATE KEY block. The key is tried as
        // RSA and then as EC, and firstNotNullOf throws when neither factory accepts it.
        val key = pems(bundle, "PRIVATE KEY").single().let { encoded ->
            listOf("RSA", "EC").firstNotNullOf { runCatching { KeyFactory.getInstance(it).generatePrivate(PKCS8EncodedKeySpec(encoded)) }.getOrNull() }
        }
        return KeyStore.getInstance("PKCS12").apply {
            load(null)
            // The first certificate in the bundle is taken as the device certificate and is the
            // only one chained to the key. first throws when the bundle has no certificate.
            setKeyEntry(ALIAS, key, CharArray(0), arrayOf(certificates.first()))
            // The remaining certificates are stored as authority0, authority1 and so on, in bundle
            // order.
            certificates.drop(1).forEachIndexed { i, authority -> setCertificateEntry("authority$i", authority) }
        }
    }

    private fun pems(text: String, type: String) =
        PEM.findAll(text).filter { it.groupValues[1] == type }.map { Base64.decode(it.groupValues[2], Base64.DEFAULT) }.toList()

    private fun certificate(encoded: ByteArray) =
        CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate

    private fun X509Certificate.toPem() =
        "-----BEGIN CERTIFICATE-----\n${Base64.encodeToString(encoded, Base64.DEFAULT)}-----END CERTIFICATE-----\n"
}
