/*
 * Takes one GPS fix, adds it to the breadcrumb trail, publishes it with the trip, driver and
 * vehicle details, and reports the outcome through both the status message and a snackbar. With no
 * fix, it stops before publishing and shows a message. The pinging flag is cleared in finally, so
 * it resets after an early return or an exception.
 */
package com.example.ui

import android.content.Context
import com.example.data.FleetVehicle
import com.example.data.LiveGpsLocationTracker
import com.example.data.TripRecord

internal suspend fun TruckwalaViewModel.captureAndPublishGpsFix(
    appCtx: Context,
    trip: TripRecord,
    resolvedDriver: String,
    resolvedPlate: String,
    resolvedType: String,
    gpsSource: String,
    selectedVehicle: FleetVehicle?,
) {
    try {
        val fix = LiveGpsLocationTracker.fetchSingleFix(appCtx)
        if (fix == null) {
            // The location check only picks the message wording; both cases return without
            // publishing.
            val msg = if (!LiveGpsLocationTracker.isLocationEnabled(appCtx)) {
                "Device GPS/Location is turned OFF. Please enable Location in Android settings."
            } else {
                "No GPS satellite fix available yet. Ensure Location is enabled or set a GPS point on the device."
            }
            _gpsStatusMessage.value = msg
            _snackbarMessages.tryEmit(msg)
            return
        }
        // The address is resolved once, so the repository and the success messages show the same
        // text.
        val address = LiveGpsLocationTracker.reverseGeocodeLocation(appCtx, fix.latitude, fix.longitude)
        // Keep only the most recent 40 breadcrumb points
        val crumbs = _gpsBreadcrumbs.value + (fix.latitude to fix.longitude)
        // With 40 crumbs stored, appending gives 41, and takeLast drops the oldest.
        _gpsBreadcrumbs.value = crumbs.takeLast(40)

        repository.publishLiveGpsFix(
            trip,
            fix,
            address,
            resolvedDriver,
            resolvedPlate,
            resolvedType,
            gpsSource,
            selectedVehicle?.id,
        ).fold(
            onSuccess = {
                _gpsStatusMessage.value = "GPS synced (±${fix.accuracyMeters.toInt()}m) · $address"
                _snackbarMessages.tryEmit("Live GPS location updated: $address")
            },
            onFailure = { error ->
                val msg = error.localizedMessage ?: "Failed to sync GPS fix"
                _gpsStatusMessage.value = msg
                _snackbarMessages.tryEmit(msg)
            },
        )
    } finally {
        _isPingingGps.value = false
    }
}
