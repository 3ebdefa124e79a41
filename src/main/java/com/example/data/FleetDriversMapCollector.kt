/*
 * Converts each upstream QuerySnapshot into FleetDriver objects, orders them with the three key
 * objects, and emits one sorted list per snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class FleetDriversMapCollector(
    private val downstream: FlowCollector<List<FleetDriver>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any emission that is not a QuerySnapshot makes this cast throw.
        val snapshot = value as QuerySnapshot
        // Sorted by status, then most recently updated, then name.
        val rows = snapshot.toObjects(FleetDriver::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            .sortedWith(
                compareBy<FleetDriver>(FleetDriversStatusKey, FleetDriversUpdatedKey)
                    .thenBy(FleetDriversNameKey)
            )
        // sortedWith is stable, so drivers equal on all three keys keep their snapshot order.
        downstream.emit(rows)
    }
}
