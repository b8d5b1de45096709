/*
 * Continues key-store recovery after the certificate is stored. A successful store re-reads the
 * saved key store through the handler's use case. A failed store is rebuilt as a Fail of KeyStore
 * carrying the same error, because the Outcome type changes.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.domain

import com.dordavio.blueprint.rewrite.mvi.core.Outcome

import io.reactivex.Single
import io.reactivex.functions.Function

import java.security.KeyStore

/** Reads the key store the store step saved; a failed store is passed on as it is. */
internal class ParseKeyStore(private val handler: ExecuteErrorHandler) : Function<Outcome<Unit>, Single<Outcome<KeyStore>>> {
    override fun apply(stored: Outcome<Unit>): Single<Outcome<KeyStore>> = when (stored) {
        is Outcome.Success -> handler.useCase.loadSavedKeyStore()
        is Outcome.Fail -> Single.just(Outcome.Fail(stored.error))
    }
}
