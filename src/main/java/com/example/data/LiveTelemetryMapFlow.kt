/*
 * Maps each Firestore document snapshot from the source to a LiveVehicleTelemetry or null through
 * LiveTelemetryMapCollector, once per collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.DocumentSnapshot

class LiveTelemetryMapFlow(private val source: Flow<DocumentSnapshot>) : Flow<LiveVehicleTelemetry?> {
    override suspend fun collect(collector: FlowCollector<LiveVehicleTelemetry?>) {
        source.collect(LiveTelemetryMapCollector(collector))
    }
}
