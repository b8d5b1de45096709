/*
 * Covers the device certificate tasks: reading the saved key store, fetching the certificate from
 * the API, storing it and deleting it. execute reads the saved key store first. On any stream
 * error it hands over to ExecuteErrorHandler, which carries this use case so ParseKeyStore can
 * read the store again after saving. All of these act on the app's selected account and site.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.domain

import android.content.Context

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.data.network.apiCall
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.attempt
import com.dordavio.blueprint.rewrite.mvi.core.map
import com.dordavio.blueprint.security.CertificateOperations

import io.reactivex.Single

import java.security.KeyStore

import okhttp3.OkHttpClient

/**
 * The key store of the selected account's and site's device certificate. When none can be read,
 * the certificate is fetched from the API, stored and read again.
 */
class GetKeyStoreUseCase(
    private val context: Context,
    val getCertFromNetworkUseCase: GetCertFromNetworkUseCase,
    val storeCertUseCase: StoreCertUseCase
) : UseCase {
    fun execute(): Single<Outcome<KeyStore>> = loadSavedKeyStore().onErrorResumeNext(ExecuteErrorHandler(this))

    /** Fails as a stream error when no certificate is saved. */
    internal fun loadSavedKeyStore(): Single<Outcome<KeyStore>> = Single.fromCallable {
        // Runs on subscription, so the account and site are read at that moment. Anything
        // getSavedKeyStore throws becomes the error that execute recovers from.
        Outcome.Success(CertificateOperations.getSavedKeyStore(context, DordavioApp.selectedAccount, DordavioApp.siteId))
    }
}

/** The device certificate bundle the API issues for the customer's site. */
class GetCertFromNetworkUseCase(private val client: OkHttpClient) : UseCase {
    /**
     * The path, with its customer and site ids, is built when execute is called, not on
     * subscription. The response text is encoded into its UTF-8 bytes.
     */
    fun execute(): Single<Outcome<ByteArray>> =
        client.apiCall("GET", "/customers/${DordavioApp.currentCustomerId}/sites/${DordavioApp.siteId}/certificate")
            .map { outcome -> outcome.map { it.toByteArray() } }
}

class StoreCertUseCase(private val context: Context) : UseCase {
    fun execute(bundle: ByteArray): Single<Outcome<Unit>> = Single.fromCallable {
        attempt { CertificateOperations.saveCertificate(context, DordavioApp.selectedAccount, DordavioApp.siteId, bundle) }
    }
}

class DeleteCertUseCase(private val context: Context) : UseCase {
    fun execute(): Single<Outcome<Unit>> = Single.fromCallable {
        attempt { CertificateOperations.deleteSavedCertificate(context, DordavioApp.selectedAccount, DordavioApp.siteId) }
    }
}
