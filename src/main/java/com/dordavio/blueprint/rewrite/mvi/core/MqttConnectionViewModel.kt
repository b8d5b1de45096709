/*
 * Keeps the MQTT connection state and updates it from connect actions. Each ConnectToMqttAction
 * runs the connect use case on the io scheduler, emitting MqttConnecting and then MqttConnected or
 * an error change. The reducer folds these changes into states, which are filtered, deduplicated
 * and passed to updateState, and the subscription goes into disposables.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import com.dordavio.blueprint.rewrite.mvi.core.ui.BaseViewModel
import com.dordavio.blueprint.rewrite.mvi.core.ui.MVIActivityAction
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionState
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.ConnectToMqttUseCase
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

class MqttConnectionViewModel(
    private val initialState: MqttConnectionState,
    private val connectToMqttUseCase: ConnectToMqttUseCase
) : BaseViewModel<MVIActivityAction, MqttConnectionState>(initialState) {

    private val reducer = ::MqttConnectionReducer

    init {
        // initialState and reducer are initialized before init runs, so they are already set when
        // bindActions uses them.
        bindActions()
    }

    override fun getInitialState(): MqttConnectionState {
        return initialState
    }

    private fun bindActions() {
        // Connect Effect
        actions.ofType<MVIActivityAction.ConnectToMqttAction>()
            .switchMap {
                connectToMqttUseCase.execute()
                    .toDataSingle()
                    .subscribeOn(Schedulers.io())
                    .toObservable()
                    .map {
                        MqttConnectionChange.MqttConnected(it) as MqttConnectionChange
                    }
                    .onErrorReturn(MqttConnectionErrorHandler)
                    .startWith(MqttConnectionChange.MqttConnecting as MqttConnectionChange)
            }
            .scan(initialState, reducer)
            .filter(MqttConnectionStateFilter)
            .distinctUntilChanged()
            .subscribe({ updateState(it) }, MqttConnectionErrorLogger)
            .apply { disposables += this }


    }


}
