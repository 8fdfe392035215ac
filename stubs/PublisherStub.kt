// A stand-in for the publisher's web service (https://news-publisher.example), which can't be had
// here. It serves, on 127.0.0.1, only what the repositories call, working each answer out from the
// request, the files under stubs/site and the data files under stubs/data.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime

class PublisherStub {
    private val api = "/tncms/webservice/v1"
    private val gson = Gson()
    /** Registered tokens and the topic ids that each is subscribed to. */
    private val subscriptions = HashMap<String?, MutableSet<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val (status, body) = synchronized(this) { answer(exchange.requestURI.path, query) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun file(path: String): Pair<Int, String> =
        File("stubs/$path").let { if (it.isFile) 200 to it.readText() else 404 to "not found" }

    private fun answer(path: String, query: Map<String, String>): Pair<Int, String> = when (path) {
        "$api/app/profile" -> {
            val versions = File("stubs/data/profile/${query["id"]}").list().orEmpty().map { it.removeSuffix(".json") }
            file("data/profile/${query["id"]}/${query["version"] ?: versions.maxByOrNull { it.toInt() }}.json")
        }
        "$api/video/get_recent_markers" -> if ("authtoken" in query) file("data/markers.json") else 400 to "no authtoken"
        "$api/app/notification" -> notification(query)
        "$api/weather/forecast" -> forecast(query)
        else -> file("site$path")
    }

    private fun notification(query: Map<String, String>): Pair<Int, String> {
        val profile = query["profile"] ?: return 400 to "no profile"
        val topics = file("data/topics/$profile.json").let { (status, text) ->
            if (status == 200) JsonParser.parseString(text).asJsonArray.map { it.asJsonObject } else emptyList()
        }
        val subscribed = subscriptions[query["token"]]
        val topic = query["topic"]?.takeIf { id -> topics.any { it["id"].asString == id } }
        return 200 to when (query["action"]) {
            "register" -> { subscriptions.getOrPut(query["token"]) { HashSet() }; true }
            "token_refresh" -> subscriptions.remove(query["old_token"])?.also { subscriptions[query["new_token"]] = it } != null
            "topics" -> gson.toJson(topics.filter { it["id"].asString in subscribed.orEmpty() })
            "subscribe" -> topic != null && subscribed?.add(topic) != null
            "unsubscribe" -> topic != null && subscribed?.remove(topic) != null
            else -> return 400 to "unknown action"
        }.toString()
    }

    private fun forecast(query: Map<String, String>): Pair<Int, String> {
        val period = query["period"]?.toIntOrNull()
        val zipcode = query["zipcode"]
        if (period == null || zipcode == null || !zipcode.matches(Regex("\\d{5}"))) return 400 to "bad forecast request"
        val base = zipcode.toInt() % 30
        val start = LocalDateTime.of(2026, 1, 1, 0, 0)
        val entries = when {
            query["type"] == "hourly" -> List(period) { mapOf("time" to "${start.plusHours(it.toLong())}", "temperature" to base + it % 24 / 2) }
            query["type"] == "daily" && query["vendor"] == "noaa" ->
                List(period) { mapOf("date" to "${start.plusDays(it.toLong()).toLocalDate()}", "high" to base + 12 + it, "low" to base + it) }
            else -> return 400 to "bad forecast type or vendor"
        }
        return 200 to gson.toJson(entries)
    }
}
