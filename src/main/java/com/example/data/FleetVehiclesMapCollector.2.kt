/*
 * Converts every query snapshot to a FleetVehicle list and emits it downstream, so
 * FleetVehiclesMapFlow yields one list per snapshot.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class FleetVehiclesMapCollector(
    private val downstream: FlowCollector<List<FleetVehicle>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives server timestamps that are not yet written a local estimate rather than
        // null.
        downstream.emit(
            value.toObjects(FleetVehicle::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE),
        )
    }
}
