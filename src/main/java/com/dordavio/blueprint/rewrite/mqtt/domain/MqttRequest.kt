/*
 * Describes the requests the app sends to an energy bridge over MQTT. The name fixes the request,
 * response and error topics, and the payload map is sent as one JSON object. Each subclass fixes
 * its name and builds its payload from its arguments.
 */
package com.dordavio.blueprint.rewrite.mqtt.domain

import org.json.JSONObject

/**
 * A request sent over MQTT, with its payload. The device answers on the response topic of the same
 * name, or on its error topic.
 */
sealed class MqttRequest(private val name: String, val payload: Map<String, Any>) {
    fun requestTopicUrl(deviceUuid: String) = "device/$deviceUuid/request/$name"
    fun responseTopicUrl(deviceUuid: String) = "device/$deviceUuid/response/$name"
    fun errorTopicUrl(deviceUuid: String) = "device/$deviceUuid/error/$name"
    fun toJson(): String = JSONObject(payload).toString()
    /**
     * Including the JSON lets logs show what was sent.
     */
    override fun toString() = "${javaClass.simpleName}(${toJson()})"

    class IsAppOpen : MqttRequest("isAppOpen", emptyMap())

    class DeviceList : MqttRequest("deviceList", emptyMap())

    /** Start and end are epoch milliseconds. */
    class MinuteSummation(startTimeUnix: Long, endTimeUnix: Long, rawTimesFlag: Boolean) :
        MqttRequest("minuteSummation", mapOf("start" to startTimeUnix, "end" to endTimeUnix, "rawTimes" to rawTimesFlag)) {
        /**
         * Start and end are kept typed as Long, since the payload map holds them only as Any.
         */
        val start = startTimeUnix
        val end = endTimeUnix
    }

    /** Dates are MM/dd/yyyy. */
    class GroupedDailySummation(startDateUserFormat: String, endDateUserFormat: String) :
        MqttRequest("groupedDailySummation", mapOf("start" to startDateUserFormat, "end" to endDateUserFormat))

    class DeviceSummationData(payload: Map<String, Any>) : MqttRequest("deviceSummation", payload)
}
