package com.dordavio.blueprint.rewrite.mvi.mqtt.domain

import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import java.security.KeyStore

// Falls back to fetching the certificate from the network, storing it and then loading the key store.
internal class ExecuteErrorHandler(val useCase: GetKeyStoreUseCase) :
    Function<Throwable, SingleSource<out Outcome<KeyStore>>> {
    /**
     * Every error type triggers the same fallback. A failure while fetching, storing or parsing is
     * passed downstream unchanged.
     */
    override fun apply(t: Throwable): Single<Outcome<KeyStore>> {
        return useCase.getCertFromNetworkUseCase.execute()
            .toDataSingle()
            .flatMap(StoreCertStep(this))
            .flatMap(ParseKeyStore(this))
    }
}
