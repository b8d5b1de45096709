package com.dordavio.blueprint.rewrite.mvi.mqtt.di

import android.content.Context

import com.dordavio.blueprint.rewrite.mvi.core.KeyStoreViewModel
import com.dordavio.blueprint.rewrite.mvi.core.MqttConnectionViewModel
import com.dordavio.blueprint.rewrite.mvi.core.ui.MqttConnectionState
import com.dordavio.blueprint.rewrite.mvi.mqtt.data.MqttConnectionRepository
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.ConnectToMqttUseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.DeleteCertUseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.GetCertFromNetworkUseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.GetKeyStoreUseCase
import com.dordavio.blueprint.rewrite.mvi.mqtt.domain.StoreCertUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.data.MqttUsageDataSource
import com.dordavio.blueprint.util.SettingsHelper

import org.eclipse.paho.android.service.MqttAndroidClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The broker: the MQTT host setting, on port 8883 unless the setting names a port. */
fun brokerUrl(context: Context) = "ssl://" + SettingsHelper.getMqttEnvironment(context).let { if (':' in it) it else "$it:8883" }

val mqttModule = module {
    // Because this is a factory, every injection of MqttAndroidClient yields a separate client
    // with its own id. That is why the connection view model and the data source take the client
    // as a definition parameter instead of calling get().
    factory { MqttClientFactory.invoke(this, it) }

    factory { GetCertFromNetworkUseCase(get()) }
    factory { StoreCertUseCase(androidContext()) }
    factory { DeleteCertUseCase(androidContext()) }
    factory { GetKeyStoreUseCase(androidContext(), get(), get()) }
    viewModel { KeyStoreViewModel(get(), get()) }
    // The connection and the data source are given one client, so requests go out on the connected one.
    viewModel { (client: MqttAndroidClient) ->
        MqttConnectionViewModel(MqttConnectionState(), ConnectToMqttUseCase(MqttConnectionRepository(client, androidContext())))
    }
    factory { (client: MqttAndroidClient) -> MqttUsageDataSource(client) }
}
