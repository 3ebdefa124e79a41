/*
 * Builds address suggestions and rough route estimates for an Android app by combining a fixed
 * in-memory list of hubs with remote geocoding. searchAddresses first scores matches against the
 * fixed list. For queries of two or more characters it then checks an in-process cache, then the
 * OpenStreetMap Nominatim search API on the IO dispatcher, and uses the platform Geocoder only
 * when Nominatim yields nothing; results are merged and deduplicated by lowercased full address.
 * resolveCoordinates maps free text back to a hub's coordinates, and estimateCorridor turns two
 * coordinate pairs into road distance, transit hours and a route label. The cache map is the only
 * mutable state.
 */
package com.example.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.example.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.roundToLong

/**
 * Being a Kotlin object, the hub list and the remote cache exist once per process and are shared
 * by every caller.
 */
object AddressAutocompleteService {

    /**
     * Positional arguments follow the order id, title, subtitle, fullAddress, city, state, lat,
     * lon, tag. List order matters in three places: an empty query returns the first entries,
     * equal scores keep this order because the sort is stable, and resolveCoordinates returns the
     * first matching entry.
     */
    val popularLogisticsHubs = listOf(
        AddressSuggestion("hub_bhiwandi", "Bhiwandi Logistics Hub, Warehouse 4B", "Thane, Maharashtra 421302", "Bhiwandi Logistics Hub, Warehouse 4B, Maharashtra", "Bhiwandi", "Maharashtra", 19.2813, 73.0483, "LOGISTICS HUB"),
        AddressSuggestion("hub_sanand", "Sanand Industrial Estate, Phase 2", "Ahmedabad, Gujarat 382110", "Sanand Industrial Estate, Phase 2, Gujarat", "Ahmedabad", "Gujarat", 22.9912, 72.3712, "GIDC ESTATE"),
        AddressSuggestion("hub_turbhe", "Navi Mumbai, Turbhe MIDC Gate 3", "TTC Industrial Area, Maharashtra 400705", "Navi Mumbai, Turbhe MIDC Gate 3, Maharashtra", "Mumbai", "Maharashtra", 19.0760, 73.0175, "MIDC HUB"),
        AddressSuggestion("hub_chakan", "Pune Ind. Park, Chakan Phase II", "Pune, Maharashtra 410501", "Pune Ind. Park, Chakan Phase II, Maharashtra", "Pune", "Maharashtra", 18.7606, 73.8636, "AUTO CORRIDOR"),
        AddressSuggestion("hub_thane", "Thane, Majiwada Bypass Logistics Park", "Eastern Express Hwy, Maharashtra 400601", "Thane, Majiwada Bypass Logistics Park, Maharashtra", "Thane", "Maharashtra", 19.2183, 72.9781, "NH 48 HUB"),
        AddressSuggestion("hub_surat", "Surat Market, Ring Road Textile Zone", "Surat, Gujarat 395002", "Surat Market, Ring Road Textile Zone, Gujarat", "Surat", "Gujarat", 21.1869, 72.8384, "TEXTILE HUB"),
        AddressSuggestion("hub_jnpt", "JNPT Nhava Sheva Port CFS Terminal", "Uran, Navi Mumbai, Maharashtra 400707", "JNPT Nhava Sheva Port CFS Terminal, Navi Mumbai", "Mumbai", "Maharashtra", 18.9499, 72.9512, "CONTAINER PORT"),
        AddressSuggestion("hub_aslali", "Ahmedabad, Aslali Transport Nagar", "NH 48 Ring Road, Gujarat 382427", "Ahmedabad, Aslali Transport Nagar, Gujarat", "Ahmedabad", "Gujarat", 22.9056, 72.5961, "TRANSPORT NAGAR"),
        AddressSuggestion("hub_vadodara", "Vadodara, Makarpura GIDC Estate", "Vadodara, Gujarat 390010", "Vadodara, Makarpura GIDC Estate, Gujarat", "Vadodara", "Gujarat", 22.2587, 73.1924, "GIDC ESTATE"),
        AddressSuggestion("hub_vapi", "Vapi GIDC Industrial Zone, Phase 3", "Valsad, Gujarat 396195", "Vapi GIDC Industrial Zone, Phase 3, Gujarat", "Vapi", "Gujarat", 20.3717, 72.9049, "CHEMICAL HUB"),
        AddressSuggestion("hub_ankleshwar", "Ankleshwar GIDC Freight Yard", "Bharuch, Gujarat 393002", "Ankleshwar GIDC Freight Yard, Gujarat", "Ankleshwar", "Gujarat", 21.6264, 73.0152, "GIDC ESTATE"),
        AddressSuggestion("hub_rajkot", "Rajkot, Metoda GIDC Logistics Park", "Rajkot, Gujarat 360021", "Rajkot, Metoda GIDC Logistics Park, Gujarat", "Rajkot", "Gujarat", 22.2389, 70.6626, "ENGINEERING HUB"),
        AddressSuggestion("hub_nashik", "Nashik, Ambad MIDC Industrial Area", "Nashik, Maharashtra 422010", "Nashik, Ambad MIDC Industrial Area, Maharashtra", "Nashik", "Maharashtra", 19.9565, 73.7393, "MIDC HUB"),
        AddressSuggestion("hub_nagpur", "Nagpur, MIHAN Cargo & Dry Port", "Wardha Road, Maharashtra 441108", "Nagpur, MIHAN Cargo & Dry Port, Maharashtra", "Nagpur", "Maharashtra", 21.0574, 79.0472, "CENTRAL HUB"),
        AddressSuggestion("hub_delhi_sgtn", "Delhi, Sanjay Gandhi Transport Nagar", "GT Karnal Road, New Delhi 110042", "Delhi, Sanjay Gandhi Transport Nagar, New Delhi", "Delhi", "Delhi", 28.7406, 77.1525, "NORTH HUB"),
        AddressSuggestion("hub_delhi_okhla", "New Delhi, Okhla Industrial Area Phase 2", "South Delhi, Delhi 110020", "New Delhi, Okhla Industrial Area Phase 2, Delhi", "Delhi", "Delhi", 28.5355, 77.2732, "INDUSTRIAL ZONE"),
        AddressSuggestion("hub_manesar", "Gurugram, IMT Manesar Sector 8", "NH 48, Haryana 122051", "Gurugram, IMT Manesar Sector 8, Haryana", "Gurugram", "Haryana", 28.3547, 76.9355, "AUTO CORRIDOR"),
        AddressSuggestion("hub_noida", "Greater Noida, Dadri ICD Logistics Hub", "Gautam Buddha Nagar, Uttar Pradesh 203207", "Greater Noida, Dadri ICD Logistics Hub, UP", "Noida", "Uttar Pradesh", 28.5535, 77.5532, "DRY PORT"),
        AddressSuggestion("hub_bengaluru_peenya", "Bengaluru, Peenya Industrial Area Phase 2", "Tumkur Road, Karnataka 560058", "Bengaluru, Peenya Industrial Area Phase 2, Karnataka", "Bengaluru", "Karnataka", 13.0285, 77.5197, "SOUTH HUB"),
        AddressSuggestion("hub_bengaluru_nelamangala", "Bengaluru, Nelamangala Freight Park", "NH 48 Bypass, Karnataka 562123", "Bengaluru, Nelamangala Freight Park, Karnataka", "Bengaluru", "Karnataka", 13.0997, 77.3937, "LOGISTICS PARK"),
        AddressSuggestion("hub_chennai", "Chennai, Sriperumbudur SIPCOT Industrial Park", "NH 48, Tamil Nadu 602105", "Chennai, Sriperumbudur SIPCOT Industrial Park, TN", "Chennai", "Tamil Nadu", 12.9675, 79.9419, "SIPCOT HUB"),
        AddressSuggestion("hub_hyderabad", "Hyderabad, Patancheru Industrial Estate", "Sangareddy, Telangana 502319", "Hyderabad, Patancheru Industrial Estate, Telangana", "Hyderabad", "Telangana", 17.5326, 78.2648, "PHARMA HUB"),
        AddressSuggestion("hub_kolkata", "Kolkata, Dankuni Freight & Logistics Hub", "NH 19, Hooghly, West Bengal 712311", "Kolkata, Dankuni Freight & Logistics Hub, WB", "Kolkata", "West Bengal", 22.6779, 88.2994, "EAST HUB"),
        AddressSuggestion("hub_jaipur", "Jaipur, Vishwakarma Industrial Area (VKI)", "Sikar Road, Rajasthan 302013", "Jaipur, Vishwakarma Industrial Area (VKI), Rajasthan", "Jaipur", "Rajasthan", 26.9855, 75.7753, "RIICO HUB"),
        AddressSuggestion("hub_indore", "Indore, Pithampur Sector 3 Auto Zone", "Dhar, Madhya Pradesh 454775", "Indore, Pithampur Sector 3 Auto Zone, MP", "Indore", "Madhya Pradesh", 22.6078, 75.6939, "SEZ CORRIDOR"),
        AddressSuggestion("hub_ludhiana", "Ludhiana, Focal Point Phase 5", "GT Road, Punjab 141010", "Ludhiana, Focal Point Phase 5, Punjab", "Ludhiana", "Punjab", 30.8920, 75.9154, "PUNJAB HUB"),
        AddressSuggestion("hub_coimbatore", "Coimbatore, Peelamedu CODISSIA Park", "Avinashi Road, Tamil Nadu 641014", "Coimbatore, Peelamedu CODISSIA Park, TN", "Coimbatore", "Tamil Nadu", 11.0283, 77.0273, "ENGINEERING HUB"),
        AddressSuggestion("hub_chandigarh", "Chandigarh, Industrial Area Phase 2", "Chandigarh 160002", "Chandigarh, Industrial Area Phase 2", "Chandigarh", "Chandigarh", 30.6994, 76.7824, "TRICITY HUB"),
        AddressSuggestion("hub_lucknow", "Lucknow, Transport Nagar Kanpur Road", "Lucknow, Uttar Pradesh 226012", "Lucknow, Transport Nagar Kanpur Road, UP", "Lucknow", "Uttar Pradesh", 26.7837, 80.8842, "TRANSPORT NAGAR"),
        AddressSuggestion("hub_vizag", "Visakhapatnam, Gajuwaka Port Autonagar", "Visakhapatnam, Andhra Pradesh 530012", "Visakhapatnam, Gajuwaka Port Autonagar, AP", "Visakhapatnam", "Andhra Pradesh", 17.6905, 83.2093, "EAST PORT")
    )

    /**
     * Keys are trimmed, lowercased queries, so "Pune" and " pune " share an entry. A
     * ConcurrentHashMap is used because searches from different coroutines may read and write it
     * at the same time.
     */
    private val remoteCache = ConcurrentHashMap<String, List<AddressSuggestion>>()

    /**
     * Returns hubs whose combined text contains every query token, best score first, capped at
     * limit.
     */
    fun searchLocalHubs(query: String, limit: Int = 8): List<AddressSuggestion> {
        val normalized = query.trim().lowercase(Locale.ENGLISH)
        // An empty query returns the first limit hubs in list order rather than nothing.
        if (normalized.isEmpty()) {
            return popularLogisticsHubs.take(limit)
        }
        
        // Splits on runs of whitespace and commas, so "pune, chakan" gives ["pune", "chakan"]; the
        // filter drops the empty piece a leading comma produces.
        val tokens = normalized.split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        // Queries made only of separators carry no search term
        if (tokens.isEmpty()) {
            return popularLogisticsHubs.take(limit)
        }
        
        // scored matching
        return popularLogisticsHubs.mapNotNull { hub ->
            val searchText = "${hub.title} ${hub.subtitle} ${hub.city} ${hub.state} ${hub.tag}".lowercase(Locale.ENGLISH)
            // Tokens match as plain substrings anywhere in the joined text, not as whole words,
            // and all must match.
            val matchesAll = tokens.all { searchText.contains(it) }
            if (matchesAll) {
                // City prefix matches rank above title prefix matches
                val score = when {
                    // Only the first token is scored. For "thane", the Thane hub scores 3 because
                    // its city starts with it. Bhiwandi matches only through its subtitle and
                    // scores 1, so Thane sorts ahead.
                    hub.city.lowercase(Locale.ENGLISH).startsWith(tokens.first()) -> 3
                    hub.title.lowercase(Locale.ENGLISH).startsWith(tokens.first()) -> 2
                    else -> 1
                }
                Pair(hub, score)
            } else null
        }.sortedByDescending { it.second }
            .map { it.first }
            .take(limit)
    }

    suspend fun searchAddresses(
        context: Context,
        query: String,
        maxResults: Int = 8
    ): List<AddressSuggestion> {
        val trimmed = query.trim()
        // Local hits are computed before the length check, so they lead every result; an empty
        // query therefore yields the first five hubs.
        val localHits = searchLocalHubs(trimmed, limit = 5)
        // One-character queries never reach the network or the cache.
        if (trimmed.length < 2) {
            return localHits
        }

        val cacheKey = trimmed.lowercase(Locale.ENGLISH)
        // A cached list skips both remote lookups; otherwise the blocking HTTP and geocoder calls
        // run on the IO dispatcher.
        val remote = remoteCache[cacheKey] ?: withContext(Dispatchers.IO) {
            val remoteResults = fetchFromNominatim(context.getString(R.string.nominatim_base_url), trimmed)
            // The Geocoder is tried only when Nominatim returns an empty list, which also covers
            // HTTP errors and exceptions, since those produce empty lists too.
            val list = if (remoteResults.isEmpty()) {
                fetchFromAndroidGeocoder(context, trimmed)
            } else {
                remoteResults
            }
            // Empty results are not cached, so the same query is retried next time.
            if (list.isNotEmpty()) {
                // Once the map holds 81 or more entries, the next store clears it entirely before
                // adding the new entry, which bounds memory without tracking age.
                if (remoteCache.size > 80) remoteCache.clear()
                remoteCache[cacheKey] = list
            }
            list
        }

        // Insertion order is preserved, so local hubs always come before remote suggestions in the
        // output.
        val merged = LinkedHashMap<String, AddressSuggestion>()
        localHits.forEach { suggestion ->
            merged[suggestion.fullAddress.lowercase(Locale.ENGLISH)] = suggestion
        }
        remote.forEach { suggestion ->
            val key = suggestion.fullAddress.lowercase(Locale.ENGLISH)
            // A remote suggestion whose lowercased fullAddress equals an existing key is dropped,
            // so on a collision the earlier entry wins.
            if (!merged.containsKey(key)) {
                merged[key] = suggestion
            }
        }

        // With the defaults, at most five entries are local and the rest of the eight slots go to
        // remote results.
        return merged.values.take(maxResults)
    }

    /**
     * Resolves only against the fixed hubs and makes no remote lookup; returns null when nothing
     * matches.
     */
    fun resolveCoordinates(address: String): Pair<Double, Double>? {
        val trimmed = address.trim().lowercase(Locale.ENGLISH)
        if (trimmed.isEmpty()) return null

        // Matches when the text contains a hub's title up to its first comma, or its city.
        // "Warehouse near Pune station" skips the earlier hubs and hits the Chakan entry through
        // the city "pune", giving (18.7606, 73.8636).
        val exactMatch = popularLogisticsHubs.firstOrNull { hub ->
            trimmed.contains(hub.title.substringBefore(",").lowercase(Locale.ENGLISH)) || 
            trimmed.contains(hub.city.lowercase(Locale.ENGLISH))
        }
        if (exactMatch != null) {
            return Pair(exactMatch.lat, exactMatch.lon)
        }
        return null
    }

    fun estimateCorridor(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double
    ): CorridorEstimate {
        val R = 6371.0 // Earth's radius in km
        val dLat = Math.toRadians(destLat - originLat)
        val dLon = Math.toRadians(destLon - originLon)
        // a is the haversine of the central angle between the two points.
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(originLat)) * Math.cos(Math.toRadians(destLat)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // c is that angle in radians; multiplying by R gives the great-circle distance.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // Worked example: a 100 km straight line gives a road distance of 124 km, within the
        // 15..3400 clamp, then 124 / 46 ≈ 2.70, which rounds to 3 hours, labelled EXPRESSWAY
        // FASTAG. Identical points give 0 km, clamped to 15 km; that rounds to 0 hours, then is
        // raised to 1.
        val straightLineKm = R * c

        // Road mileage correction multiplier
        val roadMileageKm = (straightLineKm * 1.24).roundToLong().coerceIn(15L, 3400L)
        
        // Average logistics transit speed 46 km/h
        val estimatedTransitHours = (roadMileageKm / 46.0).roundToLong().coerceAtLeast(1L)
        
        // Bands are checked in order with exclusive upper bounds, so exactly 65 km already falls
        // into the second band.
        val highwayStatus = when {
            roadMileageKm < 65 -> "METRO EXPRESS ROUTE"
            roadMileageKm < 220 -> "EXPRESSWAY FASTAG"
            roadMileageKm < 750 -> "NH CORRIDOR CLEARED"
            else -> "NATIONAL PERMIT LINE"
        }

        return CorridorEstimate(
            distanceKm = roadMileageKm,
            transitHours = estimatedTransitHours,
            highwayTag = highwayStatus
        )
    }

    /**
     * Blocking call that the caller runs on the IO dispatcher; every failure path returns an empty
     * list rather than throwing.
     */
    private fun fetchFromNominatim(baseUrl: String, query: String): List<AddressSuggestion> {
        var connection: HttpURLConnection? = null
        return try {
            // URL-encodes the raw query so spaces, commas and non-ASCII text survive in the q
            // parameter.
            val encoded = URLEncoder.encode(query, "UTF-8")
            // Restricts results to India, asks for at most six results in jsonv2 form, and
            // includes the structured address object that the parsing below reads.
            val endpoint = "$baseUrl/search?" +
                "format=jsonv2&addressdetails=1&countrycodes=in&limit=6&q=$encoded"
            val url = URL(endpoint)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Connect and read timeouts are set in milliseconds, bounding how long a search
                // can stall before falling back.
                connectTimeout = 3500
                readTimeout = 4000
                setRequestProperty("User-Agent", "CargoLinkAndroid/1.0 (Freight Logistics App)")
                setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode sends the request. Returning here still runs the finally block,
            // so the connection is released.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return emptyList()
            }

            // Reads the whole body as UTF-8; use closes the reader even when reading fails.
            val jsonText = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
            // A body that is not a top-level JSON array throws here and ends in the catch,
            // yielding an empty list.
            val array = JSONArray(jsonText)
            val out = ArrayList<AddressSuggestion>()
            for (i in 0 until array.length()) {
                // Entries that are not objects, lack numeric lat or lon strings, or have a blank
                // display_name are skipped without failing the batch.
                val obj = array.optJSONObject(i) ?: continue
                val lat = obj.optString("lat").toDoubleOrNull() ?: continue
                val lon = obj.optString("lon").toDoubleOrNull() ?: continue
                val displayName = obj.optString("display_name").trim()
                if (displayName.isEmpty()) continue
                
                // When the address object is absent, every field read from it falls back to an
                // empty string.
                val address = obj.optJSONObject("address")
                val name = obj.optString("name").trim()
                val road = address?.optString("road").orEmpty().trim()
                // Falls back from suburb to the industrial field, then to neighbourhood, taking
                // the first non-empty value.
                val suburb = address?.optString("suburb").orEmpty().trim().ifEmpty { 
                    address?.optString("industrial").orEmpty().trim() 
                }.ifEmpty {
                    address?.optString("neighbourhood").orEmpty().trim()
                }
                
                // City falls back through city, town, state_district and county, then the text
                // before display_name's first comma.
                val city = address?.optString("city").orEmpty().trim().ifEmpty {
                    address?.optString("town").orEmpty().trim()
                }.ifEmpty {
                    address?.optString("state_district").orEmpty().trim()
                }.ifEmpty {
                    address?.optString("county").orEmpty().trim()
                }.ifEmpty {
                    displayName.substringBefore(",").trim()
                }
                
                val state = address?.optString("state").orEmpty().trim()
                val postcode = address?.optString("postcode").orEmpty().trim()
                
                // Road and suburb are dropped when they merely repeat the name, ignoring case.
                val primaryParts = listOfNotNull(
                    name.takeIf { it.isNotEmpty() },
                    road.takeIf { it.isNotEmpty() && !it.equals(name, ignoreCase = true) },
                    suburb.takeIf { it.isNotEmpty() && !it.equals(name, ignoreCase = true) }
                )
                // At most two parts are used. Name "Gate 3", road "MIDC Road" and suburb "Turbhe"
                // give "Gate 3, MIDC Road". With no parts, the first two comma segments of
                // display_name are used.
                val title = if (primaryParts.isNotEmpty()) {
                    primaryParts.take(2).joinToString(", ")
                } else {
                    displayName.split(",").take(2).joinToString(", ") { it.trim() }
                }
                
                // City is omitted when the title already contains it, so the subtitle does not
                // repeat the title.
                val subtitleParts = listOfNotNull(
                    city.takeIf { it.isNotEmpty() && !title.contains(it, ignoreCase = true) },
                    state.takeIf { it.isNotEmpty() },
                    postcode.takeIf { it.isNotEmpty() }
                )
                // If city, state and postcode are all missing, the full display_name becomes the
                // subtitle.
                val subtitle = if (subtitleParts.isNotEmpty()) {
                    subtitleParts.joinToString(", ")
                } else {
                    displayName
                }
                
                // This string becomes fullAddress, the key searchAddresses deduplicates on. It
                // falls back to display_name when empty.
                val cleanFullAddress = listOfNotNull(
                    title.takeIf { it.isNotEmpty() },
                    city.takeIf { it.isNotEmpty() && !title.contains(it, ignoreCase = true) },
                    state.takeIf { it.isNotEmpty() && !title.contains(it, ignoreCase = true) }
                ).joinToString(", ")
                
                val placeType = obj.optString("type").lowercase(Locale.ENGLISH)
                // The type checks come first, so a postcode only shows as a tag when the place is
                // neither industrial nor a city or town.
                val typeLabel = when {
                    placeType.contains("industrial") || placeType.contains("warehouse") -> "INDUSTRIAL"
                    placeType.contains("city") || placeType.contains("town") -> "CITY"
                    postcode.isNotEmpty() -> "PIN $postcode"
                    else -> "LIVE MAP"
                }

                // The id uses place_id, or the array index when that field is missing.
                out += AddressSuggestion(
                    id = "nom_${obj.optString("place_id", i.toString())}",
                    title = title,
                    subtitle = subtitle,
                    fullAddress = cleanFullAddress.ifEmpty { displayName },
                    city = city,
                    state = state,
                    lat = lat,
                    lon = lon,
                    tag = typeLabel
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        } finally {
            // Runs on success, error and early return alike, releasing the connection.
            connection?.disconnect()
        }
    }

    /**
     * Used only when Nominatim returns nothing; returns empty when the device has no Geocoder
     * backend.
     */
    private suspend fun fetchFromAndroidGeocoder(context: Context, query: String): List<AddressSuggestion> {
        if (!Geocoder.isPresent()) return emptyList()
        return try {
            // An English-India locale is used for the geocoder results.
            val geocoder = Geocoder(context, Locale("en", "IN"))
            // Appends ", India" unless the query already mentions india anywhere, ignoring case,
            // to bias results toward the country.
            val searchQuery = if (!query.contains("india", ignoreCase = true)) "$query, India" else query

            // On API 33 and later, the listener-based lookup is wrapped in a suspending call;
            // older versions use the blocking overload, which is run on the IO dispatcher by the
            // caller.
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine<List<Address>> { cont ->
                    geocoder.getFromLocationName(searchQuery, 5, object : Geocoder.GeocodeListener {
                        override fun onGeocode(results: MutableList<Address>) {
                            // Resuming only while active avoids resuming a continuation that was
                            // already cancelled.
                            if (cont.isActive) cont.resume(results)
                        }

                        // A failed lookup resumes with no results, so the search never hangs.
                        override fun onError(errorMessage: String?) {
                            if (cont.isActive) cont.resume(emptyList())
                        }
                    })
                }
            } else {
                // The older overload may return null, which is treated as no results.
                geocoder.getFromLocationName(searchQuery, 5) ?: emptyList()
            }

            addresses.mapIndexedNotNull { index, addr ->
                val fullLine = addr.getAddressLine(0)?.trim().orEmpty()
                // Addresses without a first address line are skipped, since that line becomes
                // fullAddress and the dedupe key.
                if (fullLine.isEmpty()) return@mapIndexedNotNull null

                // City falls back from locality to subAdminArea, then to the text before the first
                // comma of the address line.
                val localityCity = addr.locality?.trim()
                    ?: addr.subAdminArea?.trim()
                    ?: fullLine.substringBefore(",").trim()
                val adminArea = addr.adminArea?.trim().orEmpty()

                // Feature names that only repeat the postal code fall back to the city
                val title = addr.featureName?.trim()
                    ?.takeIf { it.isNotEmpty() && it != addr.postalCode }
                    ?: localityCity
                // The city is left out when it is the same as the title, ignoring case.
                val subtitleParts = listOfNotNull(
                    localityCity.takeIf { it.isNotEmpty() && !it.equals(title, ignoreCase = true) },
                    adminArea.takeIf { it.isNotEmpty() },
                    addr.postalCode?.takeIf { it.isNotEmpty() }
                )
                val subtitle = if (subtitleParts.isNotEmpty()) {
                    subtitleParts.joinToString(", ")
                } else {
                    fullLine
                }

                // The id combines the result index with the coordinates, so two results at the
                // same point still get distinct ids.
                AddressSuggestion(
                    id = "geo_${index}_${addr.latitude}_${addr.longitude}",
                    title = title,
                    subtitle = subtitle,
                    fullAddress = fullLine,
                    city = localityCity,
                    state = adminArea,
                    lat = addr.latitude,
                    lon = addr.longitude,
                    tag = "DEVICE MAP"
                )
            }
        } catch (_: Exception) {
            // Any failure, including an I/O error from the blocking lookup, yields an empty list.
            emptyList()
        }
    }
}
