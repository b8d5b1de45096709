/*
 * Turns GetKeyStoreAction dispatches into key-store states. Each action starts a load through
 * LoadKeyStoreDataChange, and each change it yields becomes the published state.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import com.dordavio.blueprint.rewrite.mvi.core.ui.BaseViewModel
import com.dordavio.blueprint.rewrite.mvi.core.ui.KeyStoreChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MVIActivityAction
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.DeleteCertUseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.GetKeyStoreUseCase

import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.plusAssign

/** Loads the device certificate's key store on GetKeyStoreAction; its state is the latest change. */
class KeyStoreViewModel(
    val getKeyStoreUseCase: GetKeyStoreUseCase,
    val deleteCertUseCase: DeleteCertUseCase
) : BaseViewModel<MVIActivityAction, KeyStoreChange>(KeyStoreChange.KeyStoreLoading) {

    init {
        // switchMap drops the result of a load that is still running when a new request arrives,
        // and all other actions are ignored. The subscription is added to disposables, so
        // onCleared ends it.
        disposables += actions.ofType<MVIActivityAction.GetKeyStoreAction>()
            .switchMap(LoadKeyStoreDataChange(this))
            .subscribe { updateState(it) }
    }

    override fun getInitialState(): KeyStoreChange = KeyStoreChange.KeyStoreLoading
}
