/*
 * Stores the downloaded certificate bytes through the handler's use case, the step between
 * fetching and parsing the key store.
 */
package com.dordavio.blueprint.rewrite.mvi.mqtt.domain

import com.dordavio.blueprint.rewrite.mvi.core.Outcome

import io.reactivex.Single
import io.reactivex.functions.Function

internal class StoreCertStep(private val handler: ExecuteErrorHandler) : Function<ByteArray, Single<Outcome<Unit>>> {
    override fun apply(t: ByteArray): Single<Outcome<Unit>> {
        return handler.useCase.storeCertUseCase.execute(t)
    }
}
