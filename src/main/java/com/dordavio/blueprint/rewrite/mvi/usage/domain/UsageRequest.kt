/*
 * Holds one usage request for a device and site, and checks on construction that its time window
 * is valid. From that window it builds an MQTT device summation payload, and it counts report
 * periods by passing reportType and both epochs to countBetween.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.domain

import com.dordavio.blueprint.rewrite.core.countBetween
import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType

import org.joda.time.DateTime

data class UsageRequest(
        val startTimeEpoch: Long,
        val endTimeEpoch: Long,
        val deviceType: DeviceType,
        val reportType: ReportType,
        val deviceUuid: String,
        val siteId: Int) {
  init {
    // Equal times are rejected as well, so start 1000 and end 1000 throws. Because copy() also
    // runs init, every instance has start strictly before end.
    if (startTimeEpoch >= endTimeEpoch) {
      throw InvalidRequestTimesException
    }
  }

  fun toMqttDisaggUsageRequest(): MqttRequest.DeviceSummationData {
    // The raw epoch values go into the payload unchanged, under the keys "start" and "end".
    return MqttRequest.DeviceSummationData(mapOf("start" to startTimeEpoch, "end" to endTimeEpoch))
  }

  fun count(): Int = countBetween(reportType, startTimeEpoch, endTimeEpoch)


  override fun toString(): String {
    return "UsageRequest(startTimeEpoch=${DateTime(startTimeEpoch)}, endTimeEpoch=${DateTime(endTimeEpoch)}, " +
        "deviceUuid='$deviceUuid', reportType=$reportType, deviceType=$deviceType, " +
        "deviceUuid=$deviceUuid, siteId=$siteId)"
  }

}
