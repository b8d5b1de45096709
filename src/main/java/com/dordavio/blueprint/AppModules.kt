/*
 * Gathers every Koin module of the app into one list and starts Koin on it for the application.
 * Any earlier instance is stopped first, so the graph is always rebuilt.
 */
package com.dordavio.blueprint

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

import com.dordavio.blueprint.rewrite.mvi.usage.di.usageDataModule
import com.dordavio.blueprint.rewrite.mvi.mqtt.di.mqttModule
import com.dordavio.blueprint.rewrite.mvi.usage.di.usageScreenModule
import com.dordavio.blueprint.rewrite.mvi.budget.di.usageTargetModule

/** Every Koin module of the app. */
val appModules: List<Module> = listOf(usageDataModule, homeModule, usageScreenModule, mqttModule, usageTargetModule)

/** Starts Koin for the app; a new Application in the same process replaces the old graph. */
fun startAppKoin(app: DordavioApp) {
    // Koin refuses a second startKoin while one is running, so the old graph is stopped first.
    // Stopping when none runs does nothing.
    stopKoin()
    startKoin {
        androidContext(app)
        modules(appModules)
    }
}
