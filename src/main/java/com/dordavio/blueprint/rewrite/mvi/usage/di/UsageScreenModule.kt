/*
 * Registers the usage screen's extra definitions: one shared weather data source, a fresh
 * GetWeatherUseCase built on it per injection, and FillWeatherViewModel. The OkHttpClient the data
 * source takes is not defined here, so a module providing one must be loaded alongside.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.di

import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase
import com.dordavio.blueprint.rewrite.mvi.weather.GetWeatherUseCase
import com.dordavio.blueprint.rewrite.mvi.weather.data.WeatherNetworkDataSource
import com.dordavio.blueprint.rewrite.mvi.weather.ui.FillWeatherViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** What the usage screen gets beyond the data layer: its target and weather use cases. */
val usageScreenModule = module {
    factory { GetUsageTargetUseCase(get()) }
    single { WeatherNetworkDataSource(get()) }
    factory { GetWeatherUseCase(get()) }
    // Resolved from the home activity's scope, which reaches these root definitions.
    viewModel { FillWeatherViewModel() }
}
