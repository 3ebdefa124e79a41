/*
 * Checks two fallbacks of LiveGpsLocationTracker under Robolectric: live fixes come from
 * LocationManager when no fused provider answers, and reverse geocoding yields a nearest-hub label
 * when the platform Geocoder reports an error. The first test injects a GPS fix and pumps the main
 * looper until the tracker's flow emits; the second installs OfflineGeocoder through @Config for
 * that test alone. Both are wrapped in withTimeout so a stalled lookup fails instead of blocking.
 */
package com.example.data

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** Without Play services the fused client's request fails inside its Task: the LocationManager fallback must take over. */
@RunWith(RobolectricTestRunner::class)
class LiveGpsFallbackTest {
    @Test fun liveFixesComeFromLocationManagerWhenTheFusedClientFails() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both location permissions are granted so the tracker's location calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // The fix is injected before subscribing; the first emitted value must carry these
        // coordinates and provider.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis(); elapsedRealtimeNanos = 1
        })
        val fix = runBlocking {
            // async keeps the collection running while this thread drives the main looper below.
            val first = async { LiveGpsLocationTracker.observeLiveGpsFixes(app).first() }
            // The fused client's Task settles (and fails) only while the main looper runs.
            withTimeout(10_000) { while (!first.isCompleted) { ShadowLooper.idleMainLooper(); delay(20) } }
            first.await()
        }
        // Comparing as a pair checks both coordinates in one assertion.
        assertEquals(18.52 to 73.85, fix.latitude to fix.longitude)
        assertEquals(LocationManager.GPS_PROVIDER, fix.provider)
    }

    // The geocoder's error must end the lookup: the label falls back to the nearest hub.
    @Config(shadows = [OfflineGeocoder::class])
    @Test fun anOfflineGeocoderGivesTheNearestHubInsteadOfHanging() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The timeout turns a lookup that never completes into a failure; the point is expected to
        // map to the Pune hub.
        val label = runBlocking { withTimeout(10_000) { LiveGpsLocationTracker.reverseGeocodeLocation(app, 18.7606, 73.8636) } }
        // The actual label is the failure message.
        assertTrue(label, label.contains("Pune"))
    }
}

/** The platform geocoder with no network: each listener lookup reports an error. */
@Implements(Geocoder::class)
class OfflineGeocoder {
    /**
     * Both listener overloads report an error at once, so no address is ever returned.
     */
    @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onError("offline")

    @Implementation fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onError("offline")

    companion object {
        // Makes Geocoder.isPresent report true, so callers that check it go on to the listener
        // lookups.
        @JvmStatic @Implementation fun isPresent() = true
    }
}
