/*
 * Starts collecting device fixes, requested at 5000 ms intervals, and hands each one to the
 * collector. The Ref state it passes along lets geocoding and throttling carry over from one fix
 * to the next.
 */
package com.example.ui

import android.content.Context
import com.example.data.FleetVehicle
import com.example.data.LiveGpsLocationTracker
import com.example.data.TripRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.catch

/**
 * Subscribes to the device location stream for the active trip and publishes
 * fixes through the repository. Remote writes are throttled in the collector.
 * Broadcasting is marked as stopped once the stream ends or fails.
 */
class TruckwalaViewModelStartLiveGpsBroadcast(private val appCtx: Context, private val viewModel: TruckwalaViewModel, private val lastGeocodedCoords: Ref.ObjectRef<Pair<Double, Double>?>, private val cachedLabel: Ref.ObjectRef<String>, private val lastPublishMs: Ref.LongRef, private val trip: TripRecord, private val resolvedDriver: String, private val resolvedPlate: String, private val resolvedType: String, private val gpsSource: String, private val selectedVehicle: FleetVehicle?) {
    suspend fun invoke() {
        try {
            // A failing stream (no permission, no provider) ends collection and is reported as the
            // GPS status and a snackbar instead of throwing out of invoke.
            LiveGpsLocationTracker.observeLiveGpsFixes(appCtx, 5_000L)
                .catch { GpsBroadcastErrorHandler(viewModel).invoke(this, it) }
                .collect(TruckwalaViewModelStartLiveGpsBroadcastCollector(lastGeocodedCoords, cachedLabel, appCtx, viewModel, lastPublishMs, trip, resolvedDriver, resolvedPlate, resolvedType, gpsSource, selectedVehicle))
        } finally {
            // The finally block runs on normal completion, on exceptions from the collector and on
            // cancellation.
            viewModel._isBroadcastingGps.value = false
        }
    }
}
