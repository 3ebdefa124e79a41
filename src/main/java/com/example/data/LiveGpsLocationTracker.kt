/*
 * Reads the device position once or as a stream, preferring the fused provider client and falling
 * back to LocationManager providers, and converts each Location into a DeviceGpsFix tagged with
 * its source. Coordinates are turned into display text by reverse geocoding, with a nearest-hub
 * label or formatted degrees when no address comes back. computeRouteMetrics combines haversineKm,
 * a flat projection onto the origin–destination line and headingToCompass into one GpsRouteMetrics
 * per position. The object keeps no state between calls, and every registration made by the live
 * stream belongs to that flow and is removed when its collector stops.
 */
package com.example.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Queries Google Fused Location (when available) and GPS/network providers for live coordinates.
 * Reverse-geocodes via Android Geocoder with India–friendly formatting and offline fallbacks.
 */
object LiveGpsLocationTracker {

    /**
     * Returns true when either fine or coarse location is granted, so a caller that passes this
     * check may still get only coarse fixes; hasFineLocationPermission tells the two cases apart.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fineLocation || coarseLocation
    }

    fun hasFineLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(context: Context): Boolean {
        // A missing service or a provider query that throws is reported as disabled instead of
        // raised; only the GPS and network providers count, not the passive one.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return runCatching {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    /**
     * Tries three sources in order and returns the first that yields a location: a fresh fused
     * fix, then the fused last location, then the newest last-known fix among the GPS, network and
     * passive providers. Every call is wrapped in runCatching, so a failure at one step moves on
     * to the next instead of throwing. Null means there is no permission or no source had a fix.
     */
    @SuppressLint("MissingPermission")
    suspend fun fetchSingleFix(context: Context): DeviceGpsFix? {
        if (!hasLocationPermission(context)) return null
        val appCtx = context.applicationContext

        val fused = runCatching { LocationServices.getFusedLocationProviderClient(appCtx) }.getOrNull()
        if (fused != null) {
            // High accuracy is requested only with fine permission; with coarse permission alone
            // the balanced priority is used.
            val priority = if (hasFineLocationPermission(appCtx)) {
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
            } else {
                com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
            }
            val cts = CancellationTokenSource()
            val fresh = runCatching {
                fused.getCurrentLocation(priority, cts.token).await()
            }.getOrNull()
            if (fresh != null) {
                return toGpsFix(fresh, "fused")
            }
            val last = runCatching { fused.lastLocation.await() }.getOrNull()
            if (last != null) return toGpsFix(last, "fused_last")
        }

        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // Picks the most recent fix by its time field, so a network fix from seconds ago beats a
        // GPS fix from an hour ago even if it is less accurate. The Location's provider name
        // becomes the source tag, or "gps" when that name is null.
        val best = providers.mapNotNull { provider ->
            runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
        }.maxByOrNull { it.time }
        return best?.let { toGpsFix(it, it.provider ?: "gps") }
    }

    /**
     * Emits live location updates.
     */
    @SuppressLint("MissingPermission")
    fun observeLiveGpsFixes(
        context: Context,
        intervalMs: Long = 5_000L
    ): Flow<DeviceGpsFix> = callbackFlow {
        val appCtx = context.applicationContext
        // Without permission the flow fails at once with a SecurityException, so collectors see an
        // error instead of an empty stream.
        if (!hasLocationPermission(appCtx)) {
            close(SecurityException("Location permission required for live GPS tracking."))
            return@callbackFlow
        }

        var fusedCallback: LocationCallback? = null
        var lmListener: LocationListener? = null
        val fused = runCatching { LocationServices.getFusedLocationProviderClient(appCtx) }.getOrNull()
        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        // Registers the LocationManager listener; used when the fused client is missing, its
        // request throws, or its Task fails (as it does without Play services).
        fun startLocationManager() {
            if (lm == null || lmListener != null) return
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    trySend(toGpsFix(location, location.provider ?: "gps"))
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            lmListener = listener
            // Each enabled provider first emits its cached fix, then registers the shared listener
            // with the same intervalMs and 5 m limits; a provider that is disabled or throws is
            // skipped without affecting the other.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                runCatching {
                    if (lm.isProviderEnabled(provider)) {
                        lm.getLastKnownLocation(provider)?.let { trySend(toGpsFix(it, provider)) }
                        lm.requestLocationUpdates(
                            provider,
                            intervalMs,
                            5f,
                            listener,
                            Looper.getMainLooper()
                        )
                    }
                }
            }
        }


        if (fused != null) {
            val priority = if (hasFineLocationPermission(appCtx)) {
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
            } else {
                com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
            }
            // Updates arrive about every intervalMs, but never more often than every 3 seconds and
            // only after at least 5 m of movement.
            val request = LocationRequest.Builder(priority, intervalMs)
                .setMinUpdateIntervalMillis(3_000L)
                .setMinUpdateDistanceMeters(5f)
                .build()
            val cb = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    val loc = result.lastLocation ?: return
                    // trySend never suspends, so the main-looper callback is not blocked; if the
                    // flow buffer is full, this fix is dropped.
                    trySend(toGpsFix(loc, "fused"))
                }
            }
            fusedCallback = cb
            // Prime with last known immediately
            fused.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) trySend(toGpsFix(loc, "fused_last"))
            }
            val requested = runCatching {
                fused.requestLocationUpdates(request, cb, Looper.getMainLooper())
            }
            // Clearing fusedCallback when the request throws turns on the LocationManager fallback
            // below and keeps awaitClose from removing a callback that was never registered.
            if (requested.isFailure) {
                fusedCallback = null
            }
            requested.getOrNull()?.addOnFailureListener {
                fusedCallback = null
                startLocationManager()
            }
        }

        // The LocationManager path runs only when the fused client is missing or its request
        // failed, so the two sources never feed the flow together.
        if (fusedCallback == null) startLocationManager()

        // Runs when the collector cancels or the channel closes, and unregisters whichever source
        // was set up; errors during removal are swallowed.
        awaitClose {
            fusedCallback?.let { runCatching { fused?.removeLocationUpdates(it) } }
            lmListener?.let { runCatching { lm?.removeUpdates(it) } }
        }
    }

    /**
     * Reverse geocodes coordinates to a readable India-friendly address. Falls back to
     * nearby logistics hub labels or formatted map coordinates when the geocoder is unavailable or fails.
     */
    suspend fun reverseGeocodeLocation(
        context: Context,
        latitude: Double,
        longitude: Double
    ): String = withContext(Dispatchers.IO) {
        val geocoderLabel = if (Geocoder.isPresent()) {
            runCatching {
                val geocoder = Geocoder(context.applicationContext, Locale("en", "IN"))
                // From API 33 the listener form of getFromLocation is bridged into the coroutine;
                // older levels call the blocking form, which is why the whole body runs on
                // Dispatchers.IO.
                val addresses: List<Address>? = if (Build.VERSION.SDK_INT >= 33) {
                    suspendCancellableCoroutine { cont ->
                        geocoder.getFromLocation(
                            latitude,
                            longitude,
                            1,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: List<Address>) {
                                    // The isActive check avoids resuming a continuation that was
                                    // already cancelled.
                                    if (cont.isActive) cont.resume(addresses)
                                }

                                // A failed lookup resumes with no addresses, so the label falls
                                // back to the nearest hub instead of hanging.
                                override fun onError(errorMessage: String?) {
                                    if (cont.isActive) cont.resume(emptyList())
                                }
                            }
                        )
                    }
                } else {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocation(latitude, longitude, 1)
                }
                // Builds up to three parts from the first result: street or sub-locality, then
                // locality or sub-admin area, then admin area, skipping blanks and dropping
                // repeats. For example, equal locality and admin area give a two-part label. With
                // no usable part, the first address line cut to 100 characters is used, and any
                // exception becomes null.
                addresses?.firstOrNull()?.let { address ->
                    listOfNotNull(
                        address.thoroughfare?.takeIf { it.isNotBlank() }
                            ?: address.subLocality?.takeIf { it.isNotBlank() },
                        address.locality?.takeIf { it.isNotBlank() }
                            ?: address.subAdminArea?.takeIf { it.isNotBlank() },
                        address.adminArea?.takeIf { it.isNotBlank() }
                    ).distinct().takeIf { it.isNotEmpty() }
                        ?.take(3)
                        ?.joinToString(", ")
                        ?: address.getAddressLine(0)?.take(100)
                }
            }.getOrNull()
        } else {
            null
        }

        if (!geocoderLabel.isNullOrBlank()) {
            return@withContext geocoderLabel.take(150)
        }

        // Chooses the hub with the smallest great-circle distance; an empty hub list gives null
        // and falls through to coordinates.
        val nearestHub = AddressAutocompleteService.popularLogisticsHubs
            .minByOrNull { hub ->
                haversineKm(latitude, longitude, hub.lat, hub.lon)
            }
        // Only hubs within 80 km are used, and the distance is rounded to whole km. At 3.4 km the
        // label is just "City, State", at 40.2 km it is "Near City (~40 km), State", and at 81 km
        // the code falls through to formatCoordinates.
        if (nearestHub != null && haversineKm(latitude, longitude, nearestHub.lat, nearestHub.lon) <= 80.0) {
            val km = haversineKm(latitude, longitude, nearestHub.lat, nearestHub.lon).roundToInt()
            return@withContext if (km <= 5) {
                "${nearestHub.city}, ${nearestHub.state}"
            } else {
                "Near ${nearestHub.city} (~$km km), ${nearestHub.state}"
            }
        }

        formatCoordinates(latitude, longitude)
    }

    /**
     * Prints absolute values to four decimals with a hemisphere letter, so (-33.8688, 151.2093)
     * gives "33.8688°S, 151.2093°E"; zero counts as N or E. Locale.ENGLISH keeps the decimal
     * separator a dot.
     */
    fun formatCoordinates(latitude: Double, longitude: Double): String {
        val latDir = if (latitude >= 0) "N" else "S"
        val lonDir = if (longitude >= 0) "E" else "W"
        return "%.4f°%s, %.4f°%s".format(
            Locale.ENGLISH,
            abs(latitude), latDir,
            abs(longitude), lonDir
        )
    }

    fun headingToCompass(headingDeg: Double): String {
        val directions = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // The double modulo maps negative headings into [0, 360), so -30 becomes 330.
        val normalized = ((headingDeg % 360) + 360) % 360
        // Adding 22.5 centres each 45° sector on its direction. A heading of 330 gives 352.5/45 =
        // 7.83, index 7, "NW"; a heading of 350 gives 8.27, index 8, which % 8 wraps to 0, "N".
        val index = (((normalized + 22.5) / 45.0).toInt()) % 8
        return directions[index]
    }

    /**
     * Returns the great-circle distance in km on a sphere of radius 6371, with inputs in degrees;
     * identical points give 0.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // max(0.0, 1 - a) stops rounding from making the square-root argument negative when a
        // slightly exceeds 1 for nearly antipodal points.
        val c = 2 * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
        return r * c
    }

    /**
     * Derives route progress and ETA hints from the live GPS position vs route endpoints.
     */
    fun computeRouteMetrics(
        originCoords: Pair<Double, Double>?,
        destCoords: Pair<Double, Double>?,
        currentLat: Double,
        currentLon: Double,
        speedKmh: Double,
        headingDeg: Double,
        fallbackTotalKm: Long
    ): GpsRouteMetrics {
        // The total is the origin–destination haversine distance times 1.24, rounded and at least
        // 1, so 100 km in a straight line gives 124. Without both endpoints, fallbackTotalKm is
        // used, also floored at 1.
        val totalKm = if (originCoords != null && destCoords != null) {
            val straight = haversineKm(
                originCoords.first, originCoords.second,
                destCoords.first, destCoords.second
            )
            (straight * 1.24).roundToLong().coerceAtLeast(1L)
        } else {
            fallbackTotalKm.coerceAtLeast(1L)
        }
        // Remaining distance applies the same 1.24 factor from the current position to the
        // destination; with 50 km left in a straight line, remaining is 62 and covered is 124 - 62
        // = 62. Without a destination, remaining equals the total.
        val remainingRoadKm = if (destCoords != null) {
            val straightRemain = haversineKm(
                currentLat, currentLon,
                destCoords.first, destCoords.second
            )
            (straightRemain * 1.24).roundToLong().coerceAtLeast(0L)
        } else {
            totalKm
        }
        // Coercing into [0, totalKm] keeps covered distance from going negative when the device is
        // farther from the destination than the origin is.
        val coveredRoadKm = if (originCoords != null && destCoords != null) {
            (totalKm - remainingRoadKm).coerceIn(0, totalKm)
        } else {
            0L
        }

        // tProj starts as the covered fraction and is replaced by the geometric projection below
        // when the segment is long enough.
        var tProj = if (totalKm > 0) (coveredRoadKm.toFloat() / totalKm).coerceIn(0f, 1f) else 0f
        var crossTrackNorm = 0f
        var offRouteKm = 0L

        if (originCoords != null && destCoords != null) {
            // Converts degree differences into a flat x/y frame in which x shrinks with the cosine
            // of the mean latitude, so the dot and cross products below work in roughly equal
            // units on both axes.
            val kx = cos(Math.toRadians((originCoords.first + destCoords.first) / 2.0)) * 111.32
            val ky = 110.57
            val dx = (destCoords.second - originCoords.second) * kx
            val dy = (destCoords.first - originCoords.first) * ky
            val segLenSq = dx * dx + dy * dy
            // Segments shorter than about 0.1 units skip the projection, which avoids dividing by
            // a near-zero length when origin and destination almost coincide.
            if (segLenSq > 0.01) {
                val px = (currentLon - originCoords.second) * kx
                val py = (currentLat - originCoords.first) * ky
                // The dot product over the squared length gives the position along the segment,
                // clamped to [0.03, 0.97] so the value never sits exactly on an endpoint.
                tProj = ((px * dx + py * dy) / segLenSq).toFloat().coerceIn(0.03f, 0.97f)
                val segLen = sqrt(segLenSq)
                // The signed cross product over the length gives the perpendicular offset, where
                // positive means right of the origin-to-destination direction. For example, a
                // northward route with the device due east gives a positive value.
                val crossSignedKm = (px * dy - py * dx) / segLen
                offRouteKm = abs(crossSignedKm).roundToLong()
                // Normalises the offset by the larger of 35% of the segment length and 10, then
                // clamps it to ±0.42. On a 100 km segment, a 7 km offset gives 0.2 and a 20 km
                // offset gives 0.42.
                val maxCross = max(segLen * 0.35, 10.0)
                crossTrackNorm = (crossSignedKm / maxCross).toFloat().coerceIn(-0.42f, 0.42f)
            }
        }

        // Within 2 km of a known destination, progress is 1; otherwise it is the covered fraction
        // capped at 0.99, so full progress comes only from the arrival rule.
        val progress = when {
            destCoords != null && remainingRoadKm <= 2L -> 1f
            totalKm > 0 -> (coveredRoadKm.toFloat() / totalKm).coerceIn(0f, 0.99f)
            else -> 0f
        }

        // Speeds below 12 km/h, including the 0.0 set when a fix has no speed, are replaced by 46,
        // so a stopped device still gets a finite ETA.
        val effectiveSpeed = when {
            speedKmh >= 12 -> speedKmh
            else -> 46.0
        }
        // The ETA is now plus remaining/speed hours, so 92 km at 46 km/h adds 2 hours, formatted
        // as day, month and 12-hour time. Without a destination, remaining equals the total, so a
        // fallback total of 1 or 2 also reads as arrived.
        val etaLabel = if (remainingRoadKm <= 2L) {
            "Arrived at Destination"
        } else {
            val hours = remainingRoadKm / effectiveSpeed
            val etaMs = System.currentTimeMillis() + (hours * 3_600_000.0).toLong()
            SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(Date(etaMs))
        }

        return GpsRouteMetrics(
            totalDistanceKm = totalKm,
            coveredKm = coveredRoadKm,
            remainingKm = remainingRoadKm,
            progressFraction = progress,
            offRouteKm = offRouteKm,
            etaLabel = etaLabel,
            compassDirection = headingToCompass(headingDeg),
            relativeProgressAlongLine = tProj,
            crossTrackNormalized = crossTrackNorm
        )
    }

    /**
     * Clamps every field into a fixed range and fills gaps. Speed is converted from m/s to km/h
     * (10 m/s gives 36) and capped at 220, a missing speed or bearing becomes 0, a missing
     * accuracy becomes 15 m, and a non-positive time is replaced by the current clock.
     */
    private fun toGpsFix(location: Location, source: String): DeviceGpsFix =
        DeviceGpsFix(
            latitude = location.latitude.coerceIn(-90.0, 90.0),
            longitude = location.longitude.coerceIn(-180.0, 180.0),
            speedKmh = if (location.hasSpeed()) (location.speed * 3.6).coerceIn(0.0, 220.0) else 0.0,
            headingDeg = if (location.hasBearing()) location.bearing.toDouble().coerceIn(0.0, 360.0) else 0.0,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble().coerceIn(0.0, 5_000.0) else 15.0,
            provider = source,
            timestampMs = location.time.takeIf { it > 0 } ?: System.currentTimeMillis()
        )
}
