package com.dordavio.blueprint.rewrite.mvi.weather.domain

import com.dordavio.blueprint.commons.units.UnitLocale
import kotlin.math.roundToInt

/** A day's weather; temperatures in Fahrenheit. */
data class Weather(
    val averageTemp: Double,
    val highTemp: Double,
    val lowTemp: Double,
    val icon: String?,
    val weatherDescription: String?,
    val hourlyWeather: List<HourlyWeather>?
)

data class HourlyWeather(val hourIndex: Int, val icon: String?, val averageTemp: Double)

fun fahrenheitToCelsius(fahrenheit: Double): Int = ((fahrenheit - 32) * 5 / 9).roundToInt()

/** Whole degrees in the user's unit. */
fun formatWeatherValue(fahrenheit: Double): String =
    (if (UnitLocale.usesCelsius()) fahrenheitToCelsius(fahrenheit) else fahrenheit.roundToInt()).toString()

fun tempUnit(): String = if (UnitLocale.usesCelsius()) "°C" else "°F"
