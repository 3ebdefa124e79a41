// Stand-in for the Nominatim address search server (not reachable here): a small HTTP server on
// 127.0.0.1:18092 (the address strings.xml gives as nominatim_base_url) answering /search from a short list of Indian places.
package com.example.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object NominatimStandIn {
    const val PORT = 18092

    /** One searchable place; [area] is the suburb or, for industrial places, the industrial estate. */
    private class Place(val id: Long, val name: String, val type: String, val area: String, val city: String, val town: Boolean,
        val state: String, val postcode: String, val lat: Double, val lon: Double) {
        val displayName = listOf(name, area, city, state, postcode, "India").filter { it.isNotEmpty() }.distinct().joinToString(", ")
    }

    private val places = listOf(
        Place(1001, "Kalamboli Steel Market", "industrial", "Kalamboli", "Navi Mumbai", false, "Maharashtra", "410218", 19.0330, 73.1010),
        Place(1002, "Taloja MIDC", "industrial", "Taloja", "Navi Mumbai", false, "Maharashtra", "410208", 19.0700, 73.1200),
        Place(1003, "Hinjewadi Phase 1", "suburb", "Hinjewadi", "Pune", false, "Maharashtra", "411057", 18.5910, 73.7390),
        Place(1004, "Waluj MIDC", "industrial", "Waluj", "Chhatrapati Sambhajinagar", false, "Maharashtra", "431136", 19.8450, 75.2390),
        Place(1005, "Kolhapur", "city", "", "Kolhapur", false, "Maharashtra", "416003", 16.7050, 74.2433),
        Place(1006, "Mundra Port", "industrial", "Mundra", "Mundra", true, "Gujarat", "370421", 22.7390, 69.7040),
        Place(1007, "Gandhidham", "town", "", "Gandhidham", true, "Gujarat", "370201", 23.0753, 70.1337),
        Place(1008, "Verna Industrial Estate", "industrial", "Verna", "Margao", true, "Goa", "403722", 15.3600, 73.9400),
        Place(1009, "Kakkanad", "suburb", "Kakkanad", "Kochi", false, "Kerala", "682030", 10.0159, 76.3419),
        Place(1010, "Govindpura Industrial Area", "industrial", "Govindpura", "Bhopal", false, "Madhya Pradesh", "462023", 23.2560, 77.4520),
        Place(1011, "Urla Industrial Area", "industrial", "Urla", "Raipur", false, "Chhattisgarh", "493221", 21.3010, 81.6000),
        Place(1012, "Guwahati", "city", "", "Guwahati", false, "Assam", "781001", 26.1445, 91.7362),
        Place(1013, "Patna", "city", "", "Patna", false, "Bihar", "800001", 25.5941, 85.1376),
        Place(1014, "Andheri East", "suburb", "Andheri East", "Mumbai", false, "Maharashtra", "400069", 19.1136, 72.8697),
    )

    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:$PORT"

    /** Starts the server once per JVM; later calls do nothing. While another process holds the port, it waits up to a minute. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = startLocalServer(PORT, "nominatim-stand-in", "/search" to HttpHandler { search(it) })
    }

    /** Frees the port for other processes. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Places whose display name holds every word of q, at most `limit` (default 10), as jsonv2 with addressdetails. */
    private fun search(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val words = params["q"].orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val limit = params["limit"]?.toIntOrNull() ?: 10
        val hits = if (words.isEmpty()) emptyList() else places.filter { p -> words.all { p.displayName.lowercase().contains(it) } }.take(limit)
        val body = JSONArray(hits.map { p ->
            val address = JSONObject().put(if (p.type == "industrial") "industrial" else "suburb", p.area)
                .put(if (p.town) "town" else "city", p.city).put("state", p.state).put("postcode", p.postcode)
                .put("country", "India").put("country_code", "in")
            JSONObject().put("place_id", p.id).put("lat", p.lat.toString()).put("lon", p.lon.toString())
                .put("name", p.name).put("type", p.type).put("display_name", p.displayName).put("address", address)
        }).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
