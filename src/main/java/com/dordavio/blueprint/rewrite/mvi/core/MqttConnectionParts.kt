/*
 * Supplies the reducer, error mapper, filter and logger for the MQTT connection state stream.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import com.dordavio.blueprint.commons.logger.Log
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionState

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

@Suppress("FunctionName")
fun MqttConnectionReducer(state: MqttConnectionState, change: MqttConnectionChange): MqttConnectionState = when (change) {
    MqttConnectionChange.MqttConnecting -> state.copy(connecting = true, error = null)
    is MqttConnectionChange.MqttConnected -> state.copy(connecting = false, connected = true, error = null)
    is MqttConnectionChange.MqttConnectionError -> state.copy(connecting = false, connected = false, error = change.error)
}

object MqttConnectionErrorHandler : Function<Throwable, MqttConnectionChange> {
    override fun apply(t: Throwable): MqttConnectionChange = MqttConnectionChange.MqttConnectionError(t)
}

/** Drops the untouched initial state the scan starts from. */
object MqttConnectionStateFilter : Predicate<MqttConnectionState> {
    /**
     * Compares with data-class equality. Every change moves at least one field off its default
     * (connecting or connected becomes true, or error becomes non-null), so only the seed state is
     * dropped.
     */
    override fun test(state: MqttConnectionState) = state != MqttConnectionState()
}

object MqttConnectionErrorLogger : Consumer<Throwable> {
    /**
     * Logs only the throwable's toString, which is its class and message, without the stack trace.
     */
    override fun accept(t: Throwable) = Log.e("MqttConnectionViewModel", t.toString())
}
