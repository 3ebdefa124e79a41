/*
 * Converts each upstream QuerySnapshot into FleetVehicle objects, orders them by the vehicle
 * status and update keys, then the registration key, and emits one list per snapshot, so
 * FleetVehiclesMapFlow yields one list per snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

class FleetVehiclesMapCollector(
    private val downstream: FlowCollector<List<FleetVehicle>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Non-QuerySnapshot emissions make this cast throw.
        val snapshot = value as QuerySnapshot
        // ESTIMATE gives server timestamps that are not yet written a local estimate rather than
        // null.
        val rows = snapshot.toObjects(FleetVehicle::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedWith(
                compareBy<FleetVehicle>(FleetVehicleStatusKey, FleetVehicleUpdatedAtKey)
                    .thenBy(FleetVehicleRegistrationKey)
            )
        // The emit call runs inline, so a suspended downstream also holds up the upstream
        // emission.
        downstream.emit(rows)
    }
}
