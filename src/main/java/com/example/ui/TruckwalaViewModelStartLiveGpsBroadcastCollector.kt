/*
 * Handles each live GPS fix in three steps. It reverse geocodes a place label when the device has
 * moved at least 0.35 km since the last geocode or no label is held. It appends the point to the
 * view model's breadcrumb list. It publishes to the repository at most once every 4 seconds. The
 * last geocoded coordinates, the label and the last publish time sit in Ref holders passed in by
 * the caller, so they persist across fixes.
 */
package com.example.ui

import android.content.Context
import com.example.data.DeviceGpsFix
import com.example.data.FleetVehicle
import com.example.data.LiveGpsLocationTracker
import com.example.data.TripRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class TruckwalaViewModelStartLiveGpsBroadcastCollector(
    private val lastGeocodedCoords: Ref.ObjectRef<Pair<Double, Double>?>,
    private val cachedLabel: Ref.ObjectRef<String>,
    private val appCtx: Context,
    private val viewModel: TruckwalaViewModel,
    private val lastPublishMs: Ref.LongRef,
    private val trip: TripRecord,
    private val resolvedDriver: String,
    private val resolvedPlate: String,
    private val resolvedType: String,
    private val gpsSource: String,
    private val selectedVehicle: FleetVehicle?
) : FlowCollector<DeviceGpsFix> {
    override suspend fun emit(fix: DeviceGpsFix) {
        // Resolve a human-friendly label only after ~350m of movement or while no label is cached
        val now = System.currentTimeMillis()
        val prev = lastGeocodedCoords.element
        // prev is null on the first fix, so the first fix is always geocoded.
        val moved = prev == null || LiveGpsLocationTracker.haversineKm(
            prev.first,
            prev.second,
            fix.latitude,
            fix.longitude
        ) >= 0.35
        // Example: a fix 0.2 km from the last geocoded point, with a non-blank label, skips
        // geocoding and keeps the old label.
        if (moved || cachedLabel.element.isBlank()) {
            cachedLabel.element = LiveGpsLocationTracker.reverseGeocodeLocation(
                appCtx,
                fix.latitude,
                fix.longitude
            )
            lastGeocodedCoords.element = fix.latitude to fix.longitude
        }
        // Append to on-device breadcrumb trail (bounded to the last 40 points)
        val trail = (viewModel._gpsBreadcrumbs.value + (fix.latitude to fix.longitude))
            .takeLast(40)
        // The trail updates on every fix, even when the publish below is throttled.
        viewModel._gpsBreadcrumbs.value = trail
        // Throttle remote writes to ~4s
        if (now - lastPublishMs.element < 4_000) return
        // The time is stored before publishing, so a failed publish also waits 4 seconds before
        // the next attempt.
        lastPublishMs.element = now
        val outcome = viewModel.repository.publishLiveGpsFix(
            trip,
            fix,
            cachedLabel.element,
            resolvedDriver,
            resolvedPlate,
            resolvedType,
            gpsSource,
            selectedVehicle?.id
        )
        outcome.onSuccess {
            viewModel._gpsStatusMessage.value =
                "Live GPS locked (±${fix.accuracyMeters.toInt()}m) · ${cachedLabel.element}"
        }.onFailure {
            viewModel._gpsStatusMessage.value = "GPS sync error: ${it.localizedMessage ?: "retry pending"}"
        }
    }
}
