/*
 * A single usage reading with its device, source and site details.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.usage.domain.Source

/** One usage value of a device, starting at [startTime] (epoch millis). */
data class Usage(
    val startTime: Long,
    val value: Double?,
    val reportType: ReportType,
    val deviceUuid: String,
    val deviceType: DeviceType,
    val source: Source,
    val siteId: Int,
    val minVal: Double?
) {
    /**
     * Falls back to the default when value is null: a null value gives 0.0, or 5.0 with
     * value(5.0).
     */
    fun value(default: Double = 0.0): Double = value ?: default
}
