/*
 * Stand-in for the energy bridge, the device in the home that reads the meters and talks to the app
 * over MQTT. It connects to the broker with its own certificate, answers the requests published on
 * its request topics and publishes its live events, computing every figure from the hourly readings
 * of the API server's data file (api-data.json), so both sources agree: within an hour each minute
 * carries 1/60 of the hour's reading.
 */
package energybridge

import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.joda.time.DateTime
import org.joda.time.Hours
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

class EnergyBridgeDevice(dataFile: File, brokerUrl: String, private val socketFactory: SocketFactory) : Closeable {
    private val data = JSONObject(dataFile.readText())
    private val readingsStart = DateTime.parse(data.getString("readingsStart"), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"))
    private val things = data.getJSONArray("things").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val client = MqttClient(brokerUrl, "energy-bridge-" + System.nanoTime(), MemoryPersistence())
    private val events = Executors.newSingleThreadScheduledExecutor()

    /** The bridge is the site's gateway thing; its uuid names its topics. */
    val uuid: String = things.first { it.getString("category") == "gateway" }.getString("uuid")
    private val electricMeter = meter(1)
    private val gasMeter = meter(2)

    /** Connects, answers requests, and publishes the live events every [eventPeriodSeconds] (none when 0). */
    fun start(eventPeriodSeconds: Long = 0): EnergyBridgeDevice {
        client.connect(MqttConnectOptions().apply { socketFactory = this@EnergyBridgeDevice.socketFactory; isCleanSession = true })
        // Answered on the events thread: a blocking publish from within Paho's callback could wait on itself.
        client.subscribe("device/$uuid/request/+") { topic, message -> events.execute { answer(topic.substringAfterLast('/'), message) } }
        if (eventPeriodSeconds > 0) events.scheduleAtFixedRate({ publishEvents(DateTime.now()) }, 0, eventPeriodSeconds, TimeUnit.SECONDS)
        return this
    }

    override fun close() {
        events.shutdownNow()
        client.disconnect()
        client.close()
    }

    /** Publishes the events of the moment [at]: demand, the minute just ended, the gas read and its sync status. */
    fun publishEvents(at: DateTime) {
        val minute = at.minuteOfDay().roundFloorCopy().minusMinutes(1)
        publish("event/instantaneousDemand", JSONObject().put("time", at.millis).put("demand", reading(electricMeter, at) * 1000))
        publish("event/minuteSummation", JSONObject().put("time", minute.millis).put("value", reading(electricMeter, minute) * 1000))
        publish("event/gasAmrLive", JSONObject().put("time", minute.millis).put("value", reading(gasMeter, minute) / 60))
        publish("event/gasAmrSyncStatus", JSONObject().put("status", 100))
    }

    private fun answer(request: String, message: MqttMessage) {
        val body = JSONObject(String(message.payload))
        val reply: Any = when (request) {
            "isAppOpen" -> JSONObject().put("open", true)
            "deviceList" -> JSONArray(things.map { JSONObject().put("uuid", it.getString("uuid")).put("name", it.getString("name")).put("type", it.getString("type")) })
            "minuteSummation" -> minuteSummation(body.getLong("start"), body.getLong("end"), body.getBoolean("rawTimes"))
            "deviceSummation" -> deviceSummation(DateTime(body.getLong("start")), DateTime(body.getLong("end")))
            "groupedDailySummation" -> dailySummation(body.getString("start"), body.getString("end"))
            else -> return publish("error/$request", JSONObject().put("error", "unknown request"))
        }
        publish("response/$request", reply)
    }

    /** The electric meter's minutes of [start, end) that have passed: minute (offset or raw) and W·min, big-endian. */
    private fun minuteSummation(start: Long, end: Long, rawTimes: Boolean): ByteArray {
        val minutes = minutes(DateTime(start), DateTime(end))
        val buffer = ByteBuffer.allocate(minutes.size * 8)
        for (minute in minutes) {
            if (rawTimes) buffer.putInt((minute.millis / 60_000).toInt()) else buffer.putShort(((minute.millis - start) / 60_000).toInt().toShort())
            buffer.putInt(Math.round(reading(electricMeter, minute) * 1000).toInt())
        }
        return buffer.array().copyOf(buffer.position())
    }

    /** Each electric thing's kWh over [start, end), and its lowest minute's kWh. */
    private fun deviceSummation(start: DateTime, end: DateTime): JSONObject {
        val minutes = minutes(start, end)
        return JSONObject().also { reply ->
            things.filter { it.getInt("fuelTypeId") == 1 }.forEach { thing ->
                val values = minutes.map { reading(thing, it) / 60 }
                reply.put(thing.getString("uuid"), JSONObject().put("value", values.sum()).put("min", values.minOrNull() ?: 0.0))
            }
        }
    }

    /** The electric meter's kWh of each day from [start] to [end] (MM/dd/yyyy), and its lowest minute's kWh. */
    private fun dailySummation(start: String, end: String): JSONArray {
        val format = DateTimeFormat.forPattern("MM/dd/yyyy")
        val days = generateSequence(format.parseDateTime(start)) { it.plusDays(1) }.takeWhile { !it.isAfter(format.parseDateTime(end)) }
        return JSONArray(days.map { day ->
            val values = minutes(day, day.plusDays(1)).map { reading(electricMeter, it) / 60 }
            JSONObject().put("day", DateTimeFormat.forPattern("MM/dd/yy").print(day)).put("sum", values.sum()).put("min", values.minOrNull() ?: 0.0)
        }.toList())
    }

    private fun minutes(start: DateTime, end: DateTime): List<DateTime> {
        val last = minOf(end.millis, DateTime.now().minuteOfDay().roundFloorCopy().millis)
        return generateSequence(start.minuteOfDay().roundCeilingCopy()) { it.plusMinutes(1) }.takeWhile { it.millis < last }.toList()
    }

    private fun meter(fuelTypeId: Int) = things.first { it.getString("category") == "wholeHomeMeter" && it.getInt("fuelTypeId") == fuelTypeId }

    /** The thing's reading (kWh, or cf for gas) of the hour holding [time]; the week of readings repeats. */
    private fun reading(thing: JSONObject, time: DateTime): Double {
        val readings = data.getJSONObject("hourlyReadings").getJSONArray(thing.getString("uuid"))
        return readings.getDouble(Math.floorMod(Hours.hoursBetween(readingsStart, time.hourOfDay().roundFloorCopy()).hours, readings.length()))
    }

    private fun publish(topic: String, body: Any) {
        client.publish("device/$uuid/$topic", MqttMessage(if (body is ByteArray) body else body.toString().toByteArray()).apply { qos = 1 })
    }
}
