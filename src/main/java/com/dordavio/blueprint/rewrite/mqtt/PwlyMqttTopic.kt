/*
 * Gives the topic path of each energy bridge event under a device uuid, in the form
 * device/uuid/event/name.
 */
package com.dordavio.blueprint.rewrite.mqtt

/** The events an energy bridge publishes, each on its own topic under the device. */
enum class PwlyMqttTopic(private val event: String) {
    EventMinuteSummation("minuteSummation"),
    EventInstantaneousDemand("instantaneousDemand"),
    EventGasAmrLive("gasAmrLive"),
    EventGasAMRSyncStatus("gasAmrSyncStatus");

    fun toFullUrl(deviceUuid: String): String = "device/$deviceUuid/event/$event"
}
