/*
 * Weather models, plus helpers that scale temperatures for the bar chart and format them in the
 * user's unit.
 */
package com.dordavio.blueprint.rewrite.mvi.weather.domain

import com.dordavio.blueprint.commons.units.UnitLocale
import com.dordavio.blueprint.rewrite.widgets.BarWeather
import kotlin.math.roundToInt

/** A day's weather; temperatures in Fahrenheit. */
data class Weather(
    val averageTemp: Double,
    val highTemp: Double,
    val lowTemp: Double,
    val icon: String?,
    val weatherDescription: String?,
    val hourlyWeather: List<HourlyWeather>?,
    /** Start of the period the weather is for, epoch millis. */
    val timestamp: Long = 0L
) {
    fun toAveragedWeather() = AveragedWeather(highTemp, lowTemp)
}

/** A bar's average high and low temperature. */
data class AveragedWeather(val averageHigh: Double, val averageLow: Double)

/** The bars' weather as fractions of the hottest high, so the highest point tops the chart. */
fun List<AveragedWeather>.toBarChartWeatherList(): List<BarWeather> {
    /**
     * The divisor falls back to 1.0 for an empty list or a highest high of zero or less. Example:
     * highs 80 and 60 with lows 50 and 40 give bars (1.0, 0.625) and (0.75, 0.5).
     */
    val top = maxOfOrNull { it.averageHigh }?.takeIf { it > 0 } ?: 1.0
    return map { BarWeather(it.averageHigh / top, it.averageLow / top) }
}

data class HourlyWeather(val hourIndex: Int, val icon: String?, val averageTemp: Double)

/**
 * Rounds to the nearest whole degree: 212 gives 100, and 50 gives 10.
 */
fun fahrenheitToCelsius(fahrenheit: Double): Int = ((fahrenheit - 32) * 5 / 9).roundToInt()

/** Whole degrees in the user's unit. */
fun formatWeatherValue(fahrenheit: Double): String =
    (if (UnitLocale.usesCelsius()) fahrenheitToCelsius(fahrenheit) else fahrenheit.roundToInt()).toString()

fun tempUnit(): String = if (UnitLocale.usesCelsius()) "°C" else "°F"
