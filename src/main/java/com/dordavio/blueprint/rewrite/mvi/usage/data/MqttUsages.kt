/*
 * Models the MQTT usage payloads and turns the live heartbeat and gas reads into Usage records.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data

import com.dordavio.blueprint.rewrite.deviceUuid
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.usage.domain.Source

// The JSON bodies of the energy bridge's events and replies, read by Moshi. Times are epoch millis.

/** The summation of the minute that just ended, in W·min. */
data class LiveMinuteSummationUsage(val time: Long, val value: Double)

/** The demand at [time], in W. */
data class HeartBeatUsage(val time: Long, val demand: Double) {
    /**
     * Tags the demand as a by-minute, all-usage reading from MQTT for this device's uuid and the
     * given siteId.
     */
    fun toInstantaneousUsage(siteId: Int) =
        Usage(time, demand, ReportType.BY_MINUTE, deviceUuid(), DeviceType.ALL_USAGE, Source.MQTT, siteId, null)
}

/** The gas meter's latest read: the volume since the previous one. */
data class GasAmrLiveUsage(val time: Long, val value: Double) {
    /**
     * Builds the Usage the same way as a heartbeat, with the read volume as the value.
     */
    fun toLiveGasUsage(siteId: Int) =
        Usage(time, value, ReportType.BY_MINUTE, deviceUuid(), DeviceType.ALL_USAGE, Source.MQTT, siteId, null)
}

/** A device's summation over the requested span, and its lowest minute. */
data class BreakdownMqttUsage(val value: Double?, val min: Double?)
