/*
 * Decodes minute summation replies from the energy bridge into usages, and reads a certificate
 * from a key store. Whether the reply uses raw times is worked out again from the start and end
 * given, so they must be the range the request was made for. deviceUuid gives empty text when the
 * MQTT manager has no broker uuid.
 */
package com.dordavio.blueprint.rewrite

import com.dordavio.blueprint.mqtt.messaging.MqttManager
import com.dordavio.blueprint.rewrite.core.countBetween
import com.dordavio.blueprint.rewrite.mvi.core.millisInMinute
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.usage.domain.Source

import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.X509Certificate

/** The uuid of the site's energy bridge, the device the MQTT topics are named after. */
fun deviceUuid(): String = MqttManager.sharedManager().brokerUuid ?: ""

/** Ranges of more minutes than this are sent with raw times, as a 16-bit offset cannot hold them. */
const val MAX_MINUTE_OFFSET = 1 shl 16

/**
 * A minute summation reply: big-endian records of a minute and its summation in W·min. The minute
 * is a 16-bit offset from [startTime], or for longer ranges (raw times) an int of minutes since the
 * epoch. Each record becomes a BY_MINUTE usage.
 */
fun payloadToUsage(payload: ByteArray, startTime: Long, endTime: Long, deviceType: DeviceType, deviceUuid: String): List<Usage> {
    // A day is 1440 minutes, so its records carry 16-bit offsets; only ranges over 65536 minutes
    // switch to int minutes.
    val rawTimes = countBetween(ReportType.BY_MINUTE, startTime, endTime) > MAX_MINUTE_OFFSET
    val buffer = ByteBuffer.wrap(payload)
    val usages = mutableListOf<Usage>()
    while (buffer.hasRemaining()) {
        // Masking with 0xFFFF reads the offset as unsigned, so a stored 0xFFFF is 65535 minutes,
        // not -1. Records are 6 bytes with offsets and 8 with raw times; a partial record at the
        // end throws BufferUnderflowException.
        val minute = if (rawTimes) buffer.int * millisInMinute else startTime + (buffer.short.toInt() and 0xFFFF) * millisInMinute
        usages += Usage(minute, buffer.int.toDouble(), ReportType.BY_MINUTE, deviceUuid, deviceType, Source.MQTT, getSiteId(), null)
    }
    return usages
}

/** The certificate of the key store's first key entry. */
fun KeyStore.extractX509Cert(): X509Certificate =
    getCertificate(aliases().toList().first { isKeyEntry(it) }) as X509Certificate
