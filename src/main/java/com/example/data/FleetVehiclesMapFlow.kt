/*
 * Maps each Firestore query snapshot from the source flow to a FleetVehicle list, subscribing to
 * the source again on every collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.QuerySnapshot

class FleetVehiclesMapFlow(private val source: Flow<QuerySnapshot>) : Flow<List<FleetVehicle>> {
    override suspend fun collect(collector: FlowCollector<List<FleetVehicle>>) {
        source.collect(FleetVehiclesMapCollector(collector))
    }
}
