/*
 * Fetches and streams a device's energy and gas usage over MQTT, turning JSON payloads into Usage,
 * Device and live-event objects. One-shot queries publish a request object and listen on its
 * response and error topics, taking the first message from either, then map it into an Outcome.
 * Live methods subscribe to an event topic for the device from deviceUuid() and convert every
 * message through a Moshi adapter. The only shared state is the injected MqttAndroidClient, and
 * each parse helper builds its own Moshi instance.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data

import com.dordavio.blueprint.commons.logger.Log
import com.dordavio.blueprint.rewrite.TAG
import com.dordavio.blueprint.rewrite.deviceUuid
import com.dordavio.blueprint.rewrite.getSiteId
import com.dordavio.blueprint.rewrite.logi
import com.dordavio.blueprint.rewrite.payloadToUsage
import com.dordavio.blueprint.rewrite.retryWithExponentialDelay
import com.dordavio.blueprint.rewrite.tag
import com.dordavio.blueprint.rewrite.core.countBetween
import com.dordavio.blueprint.rewrite.mqtt.Device
import com.dordavio.blueprint.rewrite.mqtt.PwlyMqttMessage
import com.dordavio.blueprint.rewrite.mqtt.PwlyMqttTopic.EventGasAMRSyncStatus
import com.dordavio.blueprint.rewrite.mqtt.PwlyMqttTopic.EventGasAmrLive
import com.dordavio.blueprint.rewrite.mqtt.PwlyMqttTopic.EventInstantaneousDemand
import com.dordavio.blueprint.rewrite.mqtt.PwlyMqttTopic.EventMinuteSummation
import com.dordavio.blueprint.rewrite.mqtt.rxPublish
import com.dordavio.blueprint.rewrite.mqtt.rxSubscribe
import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest.DeviceList
import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest.GroupedDailySummation
import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest.IsAppOpen
import com.dordavio.blueprint.rewrite.mqtt.domain.MqttRequest.MinuteSummation
import com.dordavio.blueprint.rewrite.mvi.core.Error
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toErrorOutcome
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.UsageRequest
import com.dordavio.blueprint.rewrite.usage.WATT_MINUTES_IN_KILOWATT_HOUR
import com.dordavio.blueprint.rewrite.usage.domain.DeviceType.ALL_USAGE
import com.dordavio.blueprint.rewrite.usage.domain.ReportType
import com.dordavio.blueprint.rewrite.usage.domain.ReportType.BY_MINUTE
import com.dordavio.blueprint.rewrite.usage.domain.Source
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import org.eclipse.paho.android.service.MqttAndroidClient
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the client, so every method builds fresh topic subscriptions and requests
 * on each call.
 */
class MqttUsageDataSource(private val mqttClient: MqttAndroidClient) {

    /**
     * No timeout is applied, so the Single stays pending until a message arrives or one of the
     * subscriptions or the publish fails.
     */
    fun isAppOpen(): Single<Outcome<PwlyMqttMessage>> {
        val mqttRequest = IsAppOpen()

        // The request is published only once the caller subscribes, after both topics are
        // subscribed, so the reply cannot come before them. The first message from either topic
        // answers it.
        return mqttClient.rxSubscribe(mqttRequest.responseTopicUrl(deviceUuid()))
            .mergeWith(mqttClient.rxSubscribe(mqttRequest.errorTopicUrl(deviceUuid())))
            .mergeWith(mqttClient.rxPublish(mqttRequest, deviceUuid()).ignoreElement())
            .firstOrError()
            .map { it.toOutcome() }
    }

    /**
     * Reports the client's current flag only; nothing here connects or reconnects.
     */
    fun isConnected() = mqttClient.isConnected

    /**
     * Gets minute-by-minute total summations for the time range defined in the provided [request]
     */
    fun getMinuteSummations(request: UsageRequest): Single<Outcome<List<Usage>>> {
        // duration is the minute count between the request's epochs. At exactly 2^16 = 65,536
        // minutes the flag stays false, and at 65,537 it becomes true, since the test is strictly
        // greater.
        val duration = countBetween(BY_MINUTE, request.startTimeEpoch, request.endTimeEpoch)
        // Ranges with more than 2^16 minutes are requested with raw times
        val shouldUseRawTimes = (duration > 2.0.pow(16))

        val mqttRequest = MinuteSummation(startTimeUnix = request.startTimeEpoch, endTimeUnix = request.endTimeEpoch, rawTimesFlag = shouldUseRawTimes)

        // Here the publish completes before the subscriptions start, the reverse of the order used
        // in isAppOpen, getAllDevices and getDisaggData.
        return mqttClient.rxPublish(mqttRequest, request.deviceUuid)
            .flatMapObservable {
                logi("getMinuteSummations()::Subscribing to topic: ${mqttRequest.responseTopicUrl(request.deviceUuid)}")
                mqttClient.rxSubscribe(mqttRequest.responseTopicUrl(request.deviceUuid))
                    .mergeWith(mqttClient.rxSubscribe(mqttRequest.errorTopicUrl(request.deviceUuid)))
            }
            .map {
                logi("getMinuteSummations()::Attempting to transform payload..")
                // payloadToUsage gets the start and end held by mqttRequest rather than the
                // request's epochs. Any exception it throws becomes a failed Outcome instead of an
                // Rx error.
                val outcome: Outcome<List<Usage>> = try {
                    payloadToUsage(
                        payload = it.message.payload,
                        startTime = mqttRequest.start,
                        endTime = mqttRequest.end,
                        deviceType = ALL_USAGE,
                        deviceUuid = request.deviceUuid
                    ).toOutcome()
                } catch (e: Exception) {
                    e.toErrorOutcome()
                }
                // Every failure, whether from toOutcome or a caught exception, is rewrapped as
                // "Transformation Error" while keeping the original error's cause.
                when (outcome) {
                    is Outcome.Fail -> Outcome.Fail(Error("Transformation Error", outcome.error.cause))
                    is Outcome.Success -> outcome
                }
            }
            .map {
                // Only a Success is rescaled: each value, read through value(0.0), is divided by
                // WATT_MINUTES_IN_KILOWATT_HOUR. A Fail passes through unchanged. The timeout
                // after this step puts a 10-second limit on the chain, and its error reaches
                // retryWithExponentialDelay rather than the caller directly. If the upstream
                // completes without emitting, first yields an empty Success instead of an error.
                when (it) {
                    is Outcome.Success -> Outcome.Success(it.data.map { usage -> usage.copy(value = usage.value(0.0) / WATT_MINUTES_IN_KILOWATT_HOUR) })
                    else -> it
                }
            }
            .timeout(10, TimeUnit.SECONDS)
            .retryWithExponentialDelay()
            .first(Outcome.Success(emptyList()))
    }

    /**
     * deviceUuid() is read once, when this method is called. Because the conversion runs inside
     * map, a payload that fails to parse terminates the whole Observable with an error.
     */
    fun getLiveMinuteSummations(): Observable<LiveMinuteSummationUsage> {
        return mqttClient.rxSubscribe(EventMinuteSummation.toFullUrl(deviceUuid()))
            .map {
                pwlyMqttMessageToLiveMinuteSummation(it)
            }
    }

    /**
     * The payload is passed through JSONObject first, so a payload that is not a JSON object
     * throws JSONException before Moshi sees it. A null result from fromJson throws at the !!.
     */
    private fun pwlyMqttMessageToLiveMinuteSummation(pwlyMqttMessage: PwlyMqttMessage): LiveMinuteSummationUsage {
        val payload = pwlyMqttMessage.message
        val jsonObject = JSONObject(payload.toString())
        val adapter = Moshi.Builder()
            .build()
            .adapter(LiveMinuteSummationUsage::class.java)
        return adapter.fromJson(jsonObject.toString())!!
    }

    /**
     * The JSONObject parse sits outside the try, so a payload that is not a JSON object throws
     * instead of returning Outcome.Fail. Moshi failures inside the try become Fail.
     */
    private fun mqttResponseToDeviceSummationData(pwlyMqttMessage: PwlyMqttMessage): Outcome<Map<String, BreakdownMqttUsage>> {
        val payload = pwlyMqttMessage.message
        val jsonObject = JSONObject(payload.toString())
        val moshi = Moshi.Builder()
            .build()

        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            BreakdownMqttUsage::class.java
        )

        return try {
            moshi.adapter<Map<String, BreakdownMqttUsage>>(type).fromJson(jsonObject.toString())!!.toOutcome()
        } catch (e: Exception) {
            e.toErrorOutcome()
        }
    }

    /**
     * Unlike the other helpers, this one parses the payload string directly, and the whole parse
     * is inside the try, so any malformed payload yields Outcome.Fail.
     */
    private fun mqttResponseToDevice(pwlyMqttMessage: PwlyMqttMessage): Outcome<List<Device>> {
        val moshi = Moshi.Builder()
            .build()

        val type = Types.newParameterizedType(
            List::class.java,
            Device::class.java
        )

        return try {
            moshi.adapter<List<Device>>(type).fromJson(pwlyMqttMessage.message.toString())!!.toOutcome()
        } catch (e: Exception) {
            e.toErrorOutcome()
        }
    }

    /**
     * The request is published only once the returned Single is subscribed, after both topics are
     * subscribed, so the reply cannot come before them; a failed publish fails the Single. The
     * Single takes the first message from either topic, and fails if none arrives within
     * timeoutInMillis.
     */
    fun getAllDevices(request: UsageRequest, timeoutInMillis: Long = 2_000L): Single<Outcome<List<Device>>> {
        val mqttRequest = DeviceList()
        logi("getDeviceList()::Subscribing to topic: ${mqttRequest.responseTopicUrl(request.deviceUuid)}")

        // A malformed device list arrives as an Outcome.Fail item, not as an Rx error. doOnError
        // sits before timeout, so it logs subscription and publish errors but not the
        // TimeoutException.
        return mqttClient.rxSubscribe(mqttRequest.responseTopicUrl(request.deviceUuid))
            .mergeWith(mqttClient.rxSubscribe(mqttRequest.errorTopicUrl(request.deviceUuid)))
            .mergeWith(mqttClient.rxPublish(mqttRequest, request.deviceUuid).ignoreElement())
            .map { mqttResponseToDevice(it) }
            .doOnError { Log.e(TAG, "getDeviceList()\n$it") }
            .timeout(timeoutInMillis, TimeUnit.MILLISECONDS)
            .firstOrError()
    }

    /**
     * Each returned entry is keyed by the payload's key, which is also used as that Usage's
     * deviceUuid. Every entry gets the request's start time, report type and device type. The
     * request is published as in getAllDevices.
     */
    fun getDisaggData(request: UsageRequest, timeoutInMillis: Long = 3_000L): Single<Outcome<Map<String, Usage>>> {
        val mqttRequest = request.toMqttDisaggUsageRequest()
        logi("getDisaggData()::Subscribing to topic: ${mqttRequest.responseTopicUrl(request.deviceUuid)}")

        // Here doOnError comes after timeout, so a timeout is logged as well, unlike in
        // getAllDevices.
        return mqttClient.rxSubscribe(mqttRequest.responseTopicUrl(request.deviceUuid))
            .mergeWith(mqttClient.rxSubscribe(mqttRequest.errorTopicUrl(request.deviceUuid)))
            .mergeWith(mqttClient.rxPublish(mqttRequest, request.deviceUuid).ignoreElement())
            .map {
                // A payload that is not a JSON object throws inside this map and fails the Single,
                // while a Moshi failure becomes an Outcome.Fail item.
                mqttResponseToDeviceSummationData(it).let { outcome ->
                    when (outcome) {
                        is Outcome.Success -> {
                            // For example, key k with a BreakdownMqttUsage of value 2.5 and min
                            // 0.1 becomes k to Usage(value = 2.5, minVal = 0.1, deviceUuid = k,
                            // startTime = request.startTimeEpoch). Keys are already unique because
                            // they come from a Map.
                            outcome.data.map {
                                it.key to Usage(
                                    startTime = request.startTimeEpoch,
                                    value = it.value.value,
                                    reportType = request.reportType,
                                    deviceUuid = it.key,
                                    deviceType = request.deviceType,
                                    source = Source.MQTT,
                                    siteId = request.siteId,
                                    minVal = it.value.min
                                )
                            }.toMap().toOutcome()
                        }
                        is Outcome.Fail -> Outcome.Fail(outcome.error)
                    }
                }
            }
            .timeout(timeoutInMillis, TimeUnit.MILLISECONDS)
            .doOnError { logi("getDisaggData()::ERROR: $it") }
            .firstOrError()
    }

    /**
     * The JSONArray parse sits outside the try, so a payload that is not a JSON array throws
     * rather than returning Fail. In getDailyData that throw reaches doOnError and the retry.
     */
    private fun dailySummationDataToUsage(pwlyMqttMessage: PwlyMqttMessage): Outcome<List<DailyUsage>> {
        val payload = pwlyMqttMessage.message
        val jsonArray = JSONArray(payload.toString())
        val moshi = Moshi.Builder()
            .build()

        val type = Types.newParameterizedType(
            List::class.java,
            MqttUsageDataSource.DailyUsage::class.java
        )

        return try {
            moshi.adapter<List<MqttUsageDataSource.DailyUsage>>(type).fromJson(jsonArray.toString())!!.toOutcome()
        } catch (e: Exception) {
            e.toErrorOutcome()
        }
    }

    fun getDailyData(request: UsageRequest): Single<Outcome<List<Usage>>> {
        // Joda prints the epochs in the default time zone with a four-digit year. Only the
        // calendar day of each bound is sent, and the time of day is dropped.
        val formatter = DateTimeFormat.forPattern("MM/dd/yyyy")
        val startTime = formatter.print(request.startTimeEpoch)
        val endTime = formatter.print(request.endTimeEpoch)

        val mqttRequest = GroupedDailySummation(startDateUserFormat = startTime, endDateUserFormat = endTime)

        // The publish runs before subscribing. firstOrError then keeps only the first message from
        // either topic, so a reply on the error topic is parsed as daily data.
        return mqttClient.rxPublish(request = mqttRequest, deviceUuid = request.deviceUuid)
            .flatMapObservable {
                logi("getDailyData()::Subscribing to topic: ${mqttRequest.responseTopicUrl(request.deviceUuid)}\n" +
                    "RequestMqtt = $mqttRequest")
                mqttClient.rxSubscribe(mqttRequest.responseTopicUrl(request.deviceUuid))
                    .mergeWith(mqttClient.rxSubscribe(mqttRequest.errorTopicUrl(request.deviceUuid)))
            }
            .firstOrError()
            .map {
                logi("getDailyData()::Attempting to transform payload..")
                dailySummationDataToUsage(it)
            }
            .map {
                when (it) {
                    is Outcome.Fail -> Outcome.Fail(it.error)
                    is Outcome.Success -> Outcome.Success(it.data.map { it.toUsage(request) })
                }
            }
            .timeout(10, TimeUnit.SECONDS)
            .doOnError {
                // Runs on every failed attempt, because it sits before retryWithExponentialDelay,
                // and logs the request along with the stack trace.
                Log.e("getDailyData()::ERROR", "$mqttRequest")
                it.printStackTrace()
            }
            .retryWithExponentialDelay()
    }

    /**
     * Moshi fills these fields from each element of the reply array. day is expected in a
     * month/day/two-digit-year form.
     */
    private data class DailyUsage(
        val day: String,
        val sum: Double,
        val min: Double
    ) {

        /**
         * day is parsed with "MM/dd/yy", not the "MM/dd/yyyy" used for the request. For example,
         * "03/15/24" becomes the first instant of 15 March in the default zone. The report type is
         * always BY_DAY, and deviceUuid comes from the request, not from the payload.
         */
        fun toUsage(request: UsageRequest): Usage {
            val startTime = DateTimeFormat.forPattern("MM/dd/yy").parseDateTime(day).withTimeAtStartOfDay().millis
            return Usage(
                startTime = startTime,
                value = sum,
                deviceUuid = request.deviceUuid,
                reportType = ReportType.BY_DAY,
                deviceType = request.deviceType,
                source = Source.MQTT,
                siteId = request.siteId,
                minVal = min
            )
        }
    }

    /**
     * Same JSONObject round trip as the live minute parser: a non-object payload throws
     * JSONException, and a null result throws at the !!.
     */
    private fun PwlyMqttMessage.toHeartBeatUsage(): HeartBeatUsage {
        val jsonObject = JSONObject(message.toString())
        val adapter = Moshi.Builder()
            .build()
            .adapter(HeartBeatUsage::class.java)
        return adapter.fromJson(jsonObject.toString())!!
    }

    /**
     * Throws on a non-object payload or a null parse, which ends the live gas stream.
     */
    private fun PwlyMqttMessage.toGasAmrLiveData(): GasAmrLiveUsage {
        val jsonObject = JSONObject(message.toString())
        return Moshi.Builder()
            .build()
            .adapter(GasAmrLiveUsage::class.java)
            .fromJson(jsonObject.toString())!!
    }

    /**
     * Throws the same way as the other live parsers, which sends the sync-status stream to its
     * error path.
     */
    private fun PwlyMqttMessage.toSyncStatus(): AmrGasSyncStatus {
        val jsonObject = JSONObject(message.toString())
        return Moshi.Builder()
            .build()
            .adapter(AmrGasSyncStatus::class.java)
            .fromJson(jsonObject.toString())!!
    }


    /**
     * getSiteId() is called again for every message, while deviceUuid() is fixed when this method
     * runs.
     */
    fun getInstantaneousDemandData(): Observable<Usage> {
        return mqttClient.rxSubscribe(EventInstantaneousDemand.toFullUrl(deviceUuid()))
            .map { it.toHeartBeatUsage() }
            .map { it.toInstantaneousUsage(getSiteId()) }
    }

    /**
     * Follows the same per-message site lookup as getInstantaneousDemandData, using the gas AMR
     * live topic.
     */
    fun getLiveGasAmrData(): Observable<Usage> {
        return mqttClient.rxSubscribe(EventGasAmrLive.toFullUrl(deviceUuid()))
            .map { it.toGasAmrLiveData() }
            .map { it.toLiveGasUsage(getSiteId()) }
    }

    /**
     * doOnError only logs the error's localized message; the error still terminates the returned
     * Observable.
     */
    fun getAmrGasSyncStatus(): Observable<AmrGasSyncStatus> {
        return mqttClient.rxSubscribe(EventGasAMRSyncStatus.toFullUrl(deviceUuid()))
            .map { it.toSyncStatus() }
            .doOnError { Log.i("${tag()}::SYNC ERROR", it.localizedMessage) }
    }

}
