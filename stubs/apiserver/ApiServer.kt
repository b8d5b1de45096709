/*
 * Stand-in for the app's API server (the host the API client's host-name setting points at). It
 * serves the calls the app makes - sign-in, tokens, service network, customer lookup, thing types,
 * rates, billing cycles, usage, usage targets, weather and device certificates - on 127.0.0.1,
 * computing every answer from the data file it is given (api-data.json here) and the request.
 */
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(dataFile: File) : Closeable {
    private val data = JSONObject(dataFile.readText())
    private val customer = data.getJSONObject("customer")
    private val tokens = mutableMapOf<String, Long>()
    private val targets = data.getJSONArray("usageTargets").objects().associateBy { it.getInt("energyAliasId") }.toMutableMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
    private val readingsStart = DateTime.parse(data.getString("readingsStart"), format)

    val customerId = customer.getInt("id")
    val siteId = customer.getInt("siteId")
    val refreshToken: String = data.getString("refreshToken")
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Issues the site's device certificates; without it the certificate call is not found. */
    var certificateAuthority: mqttbroker.CertificateAuthority? = null

    fun start(): ApiServer {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (code, body) = try {
            route(exchange.requestMethod, exchange.requestURI.path, query(exchange), exchange.requestBody.reader().readText(), exchange)
        } catch (e: Exception) {
            500 to e.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String, exchange: HttpExchange): Pair<Int, String> {
        if (method == "POST" && path == "/auth/login") return login(JSONObject(body))
        if (method == "POST" && path == "/auth/token") {
            if (JSONObject(body).optString("refreshToken") != refreshToken) return 401 to ""
            val token = UUID.randomUUID().toString()
            tokens[token] = System.currentTimeMillis() + data.getLong("tokenLifetimeMinutes") * 60_000
            return 200 to JSONObject().put("authToken", token).toString()
        }
        // The launch reads the service network's config before anyone signs in.
        if (method == "GET" && path.startsWith("/serviceNetworks/")) return serviceNetwork(path.substringAfterLast('/').toInt())
        val expiry = tokens[exchange.requestHeaders.getFirst("Authorization")]
        if (expiry == null || expiry < System.currentTimeMillis()) return 401 to ""
        val targetsPath = "/customers/$customerId/sites/$siteId/usageTargets"
        return when {
            method == "GET" && path == "/customers/$customerId" -> 200 to customerDetails().toString()
            method == "POST" && path == "/customers/find" -> findCustomer(JSONObject(body))
            method == "GET" && path == "/thingTypes" -> 200 to data.getJSONArray("thingTypes").toString()
            method == "GET" && path == "/rateGroups" && isCustomer(query) -> 200 to data.getJSONArray("rateGroups").toString()
            method == "GET" && path == "/rateIntervalTypes" && isCustomer(query) -> 200 to rateIntervalTypes().toString()
            method == "GET" && path == "/customers/$customerId/billingCycles" -> 200 to billingCycleYears().toString()
            method == "POST" && path == "/usage" -> usage(JSONObject(body))
            method == "GET" && path == targetsPath -> 200 to JSONArray(targets.values).toString()
            method == "PUT" && path == targetsPath -> updateTarget(JSONObject(body))
            method == "GET" && path == "/customers/$customerId/sites/$siteId/certificate" && certificateAuthority != null ->
                200 to certificateAuthority!!.issue("site-$siteId")
            method == "GET" && path == "/customers/$customerId/sites/$siteId/weather" -> weather(query)
            else -> 404 to ""
        }
    }

    /** A user's email and password give a new auth token, the refresh token and the user's customer id. */
    private fun login(request: JSONObject): Pair<Int, String> {
        if (request.optString("email") != customer.getString("email") || request.optString("password") != customer.getString("password")) return 401 to ""
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + data.getLong("tokenLifetimeMinutes") * 60_000
        return 200 to JSONObject().put("authToken", token).put("refreshToken", refreshToken).put("customerId", customerId).toString()
    }

    /**
     * The customer with its site; the site's fuels are those of its primary meters, and its energy
     * bridge (when the customer has one) carries the uuid of the gateway thing, and its hasAmr is the
     * customer's (false when absent).
     */
    private fun customerDetails(): JSONObject {
        val fuels = things().filter { it.getBoolean("isPrimaryMeter") }.map { it.getInt("fuelTypeId") }.distinct()
        val site = JSONObject().put("id", siteId).put("olsonId", customer.getString("olsonId"))
            .put("termsAccepted", customer.getBoolean("termsAccepted")).put("fuelTypeIds", JSONArray(fuels))
            .put("hasAmr", customer.optBoolean("hasAmr"))
            .put("energyBridge", customer.optJSONObject("energyBridge")
                ?.put("uuid", things().first { it.getString("category") == "gateway" }.getString("uuid")) ?: JSONObject.NULL)
        return JSONObject().put("id", customerId).put("email", customer.getString("email"))
            .put("features", customer.getJSONObject("features")).put("sites", JSONArray().put(site))
    }

    private fun isCustomer(query: Map<String, String>) =
        query["customerId"] == "$customerId" && query["serviceNetworkId"] == "${data.getJSONObject("serviceNetwork").getInt("id")}"

    /** The estimated costs are the day-weighted prices of each fuel's rate. */
    private fun serviceNetwork(id: Int): Pair<Int, String> {
        val network = data.getJSONObject("serviceNetwork")
        if (id != network.getInt("id")) return 404 to ""
        fun dailyPrice(fuelTypeId: Int) = data.getJSONArray("rateIntervalTypes").objects()
            .filter { type -> rateGroup(type.getInt("rateGroupingId")).getInt("fuelTypeId") == fuelTypeId }
            .sumOf { it.getDouble("price") * (it.getInt("toHour") - it.getInt("fromHour")) } / 24
        return 200 to JSONObject(network.toString()).put("estimatedCostPerKwh", dailyPrice(1)).put("estimatedCostPerCf", dailyPrice(2)).toString()
    }

    private fun rateGroup(id: Int) = data.getJSONArray("rateGroups").objects().first { it.getInt("id") == id }

    private fun findCustomer(request: JSONObject): Pair<Int, String> {
        if (request.getInt("customerId") != customerId || request.getInt("siteId") != siteId) return 404 to ""
        val fuels = request.getJSONArray("meters").objects().map { it.getInt("fuelTypeId") }
        return 200 to JSONArray(things().filter { it.getInt("fuelTypeId") in fuels }).toString()
    }

    private fun things() = data.getJSONArray("things").objects()

    private fun cycles() = data.getJSONArray("billingCycles").objects()

    private fun rateIntervalTypes() = JSONArray().put(JSONObject().put("billingPeriods", JSONArray(cycles().map {
        JSONObject(it.toString()).put("intervalTypes", data.getJSONArray("rateIntervalTypes"))
    })))

    private fun billingCycleYears() = JSONArray(cycles().groupBy { it.getString("start").take(4) }.map { (year, cycles) ->
        JSONObject().put("year", year.toInt()).put("cycles", JSONArray(cycles))
    })

    private fun updateTarget(target: JSONObject): Pair<Int, String> {
        val id = target.getInt("energyAliasId")
        if (id !in targets || target.getInt("customerId") != customerId || target.getInt("siteId") != siteId) return 404 to ""
        targets[id] = target
        return 200 to target.toString()
    }

    /** The site's weather per period of the requested granularity: the days' mean temperatures, and the first day's sky. */
    private fun weather(query: Map<String, String>): Pair<Int, String> {
        val days = data.getJSONArray("dailyWeather")
        fun day(date: DateTime) = days.getJSONObject(Math.floorMod(Days.daysBetween(readingsStart, date).days, days.length()))
        val periods = periods(query.getValue("granularity"), DateTime.parse(query.getValue("startDate"), format), DateTime.parse(query.getValue("endDate"), format))
        return 200 to JSONArray(periods.map { (from, to) ->
            val period = generateSequence(from) { it.plusDays(1) }.takeWhile { it.isBefore(to) }.map { day(it) }.toList()
            val high = period.map { it.getDouble("high") }.average()
            val low = period.map { it.getDouble("low") }.average()
            JSONObject().put("startTime", format.print(from)).put("highTemp", high).put("lowTemp", low).put("averageTemp", (high + low) / 2)
                .put("icon", period.first().getString("icon")).put("description", period.first().getString("description"))
        }).toString()
    }

    /** Each thing's readings summed per period of the requested granularity, with their cost per rate interval type. */
    private fun usage(request: JSONObject): Pair<Int, String> {
        if (request.getInt("customerId") != customerId || request.getInt("customerSiteId") != siteId) return 404 to ""
        val start = DateTime.parse(request.getString("startDate"), format)
        val end = DateTime.parse(request.getString("endDate"), format)
        val granularity = request.getString("granularity")
        val fuels = request.optJSONArray("groups")?.objects()?.map { it.getInt("fuelTypeId") }
        val selected = things().filter { thing ->
            (request.isNull("thingUuid") || thing.getString("uuid") == request.getString("thingUuid")) &&
                (request.isNull("fuelTypeId") || thing.getInt("fuelTypeId") == request.getInt("fuelTypeId")) &&
                (fuels == null || thing.getInt("fuelTypeId") in fuels)
        }
        val periods = periods(granularity, start, end)
        return 200 to JSONArray(selected.map { thing ->
            JSONObject().put("thing", thing).put("usages", JSONArray(periods.mapNotNull { (from, to) -> periodUsage(thing, granularity, from, to) }))
        }).toString()
    }

    /** The periods of [granularity] that start between [start] and [end]; minute data is not kept. */
    private fun periods(granularity: String, start: DateTime, end: DateTime): List<Pair<DateTime, DateTime>> {
        if (granularity == "billingPeriod") {
            return cycles().map { DateTime.parse(it.getString("start"), format) to DateTime.parse(it.getString("end"), format).plusSeconds(1) }
                .filter { (from, to) -> to.isAfter(start) && !from.isAfter(end) }
        }
        var from = when (granularity) {
            "interval" -> start.hourOfDay().roundFloorCopy()
            "day" -> start.withTimeAtStartOfDay()
            "week" -> start.withDayOfWeek(1).withTimeAtStartOfDay()
            "month" -> start.withDayOfMonth(1).withTimeAtStartOfDay()
            else -> return emptyList()
        }
        val periods = mutableListOf<Pair<DateTime, DateTime>>()
        while (!from.isAfter(end)) {
            val to = when (granularity) {
                "interval" -> from.plusHours(1)
                "day" -> from.plusDays(1)
                "week" -> from.plusWeeks(1)
                else -> from.plusMonths(1)
            }
            periods += from to to
            from = to
        }
        return periods
    }

    /** The readings of the hours of [from, to) that have passed; null when none has. */
    private fun periodUsage(thing: JSONObject, granularity: String, from: DateTime, to: DateTime): JSONObject? {
        val now = DateTime.now()
        val readings = data.getJSONObject("hourlyReadings").getJSONArray(thing.getString("uuid"))
        val hours = generateSequence(from) { it.plusHours(1) }.takeWhile { it.isBefore(to) }.toList()
        val passed = hours.filter { !it.plusHours(1).isAfter(now) }
        if (passed.isEmpty()) return null
        fun reading(hour: DateTime) = readings.getDouble(Math.floorMod(Hours.hoursBetween(readingsStart, hour).hours, readings.length()))
        val timeStamp = format.print(from)
        val containers = data.getJSONArray("rateIntervalTypes").objects()
            .filter { it.getInt("rateGroupingId") == thing.getInt("rateGroupingId") }
            .map { type ->
                val units = passed.filter { it.hourOfDay >= type.getInt("fromHour") && it.hourOfDay < type.getInt("toHour") }.sumOf { reading(it) }
                JSONObject().put("timeStamp", timeStamp).put("totalUnit", units).put("cost", units * type.getDouble("price"))
                    .put("intervalTypeId", type.getInt("id")).put("rateGroupingId", type.getInt("rateGroupingId"))
                    .put("granularity", granularity).put("thingUuid", thing.getString("uuid"))
            }
        val usage = JSONObject().put("startTime", timeStamp).put("totalUnit", passed.sumOf { reading(it) })
            .put("cost", containers.sumOf { it.getDouble("cost") }).put("costContainers", JSONArray(containers))
        // The period under way is forecast at its readings to its end.
        if (passed.size < hours.size) usage.put("forecast", JSONObject().put("totalUnit", hours.sumOf { reading(it) }))
        return usage
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=') } ?: emptyMap()

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
