/*
 * Fetches weather for a WeatherUsageRequest and turns any failure into an empty list.
 */
package com.dordavio.blueprint.rewrite.mvi.weather

import com.dordavio.blueprint.rewrite.mvi.core.UseCase
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.WeatherUsageRequest
import com.dordavio.blueprint.rewrite.mvi.weather.data.WeatherNetworkDataSource
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import io.reactivex.Single

/** The weather of the bar graph's periods; none when it cannot be had, so usage still shows. */
class GetWeatherUseCase(private val dataSource: WeatherNetworkDataSource) : UseCase {
    /**
     * onErrorReturnItem catches every error signalled upstream, including a JSON parse error
     * thrown in the data source's map, and emits an empty list instead.
     */
    fun create(request: WeatherUsageRequest): Single<List<Weather>> =
        dataSource.getWeather(request).toDataSingle().onErrorReturnItem(emptyList())
}
