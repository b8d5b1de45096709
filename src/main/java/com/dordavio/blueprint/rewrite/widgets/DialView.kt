package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Color
import android.graphics.Point
import androidx.core.graphics.ColorUtils
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import org.joda.time.DateTime

const val dial_magnified = "dial_magnified"
const val gaugeMax = 12800.0
const val dial_magnified_tap = "dial_magnified_tap"
const val lowWeatherLabel = "Low"
const val highWeatherLabel = "High"
const val weatherMissingMessage = "Weather data is missing for this day"

/**
 * atan2 spans -180..180, and adding 180 shifts the result to 0..360.
 */
fun getAngleBetweenTwoPoints(pointA: Point, pointB: Point): Double {
    return Math.toDegrees(Math.atan2((pointB.y - pointA.y).toDouble(), (pointB.x - pointA.x).toDouble()))
        .plus(Math.toDegrees(Math.PI))
}

private fun stubDomainUsage(startTime: DateTime = DateTime.now().withTimeAtStartOfDay()) =
    DomainUsage(
        date = toUsageDateFormat(startTime),
        totalUnit = 0.0,
        thing = DomainThing(
            siteId = DordavioApp.siteId,
            id = "",
            type = "",
            name = "",
            idx = "",
            updatedNm = "",
            createdNm = ""
        )
    )

/**
 * The angle is shifted by 90 and truncated to whole degrees. For example 0 becomes 90, which is
 * BOTTOM_RIGHT.
 */
fun Double.toQuadrant(): Quadrant {
    val index = ((this + 90).toInt() % 360).toFloat()
    return when {
        index >= 0 && index < 90 -> Quadrant.TOP_RIGHT
        index >= 90 && index < 180 -> Quadrant.BOTTOM_RIGHT
        index >= 180 && index < 270 -> Quadrant.BOTTOM_LEFT
        else -> Quadrant.TOP_LEFT
    }
}

/**
 * Android resource names cannot contain hyphens, so "partly-cloudy" becomes
 * "weather_icon_partly_cloudy".
 */
fun String.getWeatherDrawableResourceName() = "weather_icon_${this.replace("-", "_")}"
/**
 * A ratio of 0 keeps the color and 1 gives black.
 */
fun Int.darken(ratio: Float): Int {
    return ColorUtils.blendARGB(this, Color.BLACK, ratio)
}
