/*
 * Calls the weather endpoint for the current customer and site and parses the JSON array body into
 * Weather records. getWeather builds the path from static app values and the request, and each
 * array element goes through toWeather.
 */
package com.dordavio.blueprint.rewrite.mvi.weather.data

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.data.network.apiCall
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.map
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.WeatherUsageRequest
import com.dordavio.blueprint.rewrite.mvi.weather.domain.HourlyWeather
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import io.reactivex.Single
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

/** The API's weather call: the site's weather per period of the request's interval. */
class WeatherNetworkDataSource(private val client: OkHttpClient) {

    /**
     * The customer and site ids are read from DordavioApp each time getWeather is called. Start
     * and end epoch millis are formatted by toUsageDateFormat, and an exception thrown inside map
     * becomes an error of the Single.
     */
    fun getWeather(request: WeatherUsageRequest): Single<Outcome<List<Weather>>> =
        client.apiCall(
            "GET",
            "/customers/${DordavioApp.currentCustomerId}/sites/${DordavioApp.siteId}/weather" +
                "?startDate=${DateTime(request.startTime).toUsageDateFormat()}" +
                "&endDate=${DateTime(request.endTime).toUsageDateFormat()}" +
                "&granularity=${request.interval.granularity}"
        ).map { outcome -> outcome.map { body -> JSONArray(body).let { (0 until it.length()).map { i -> it.getJSONObject(i).toWeather() } } } }

    /**
     * averageTemp, highTemp, lowTemp and startTime are required and throw when missing. icon and
     * description are null when their key is absent, as is hourlyWeather without an hourly array,
     * and each hour needs hourIndex and averageTemp.
     */
    private fun JSONObject.toWeather() = Weather(
        averageTemp = getDouble("averageTemp"),
        highTemp = getDouble("highTemp"),
        lowTemp = getDouble("lowTemp"),
        icon = optString("icon").takeIf { has("icon") },
        weatherDescription = optString("description").takeIf { has("description") },
        hourlyWeather = optJSONArray("hourly")?.let { hours ->
            (0 until hours.length()).map { hours.getJSONObject(it) }
                .map { HourlyWeather(it.getInt("hourIndex"), it.optString("icon").takeIf { _ -> it.has("icon") }, it.getDouble("averageTemp")) }
        },
        timestamp = getString("startTime").toDateTime().millis
    )
}
