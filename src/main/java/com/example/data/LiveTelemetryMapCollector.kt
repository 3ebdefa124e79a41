/*
 * Converts each document snapshot to LiveVehicleTelemetry and forwards it downstream, emitting
 * null when the document does not exist.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.DocumentSnapshot

class LiveTelemetryMapCollector(
    private val downstream: FlowCollector<LiveVehicleTelemetry?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        downstream.emit(
            if (value.exists()) value.toObject(
                LiveVehicleTelemetry::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            ) else null,
        )
    }
}
