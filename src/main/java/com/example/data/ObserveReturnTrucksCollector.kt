/*
 * Converts each upstream item, which must be a QuerySnapshot, into ReturnTruckPost objects and
 * emits one list per snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveReturnTrucksCollector<T>(private val downstream: FlowCollector<List<ReturnTruckPost>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other item type throws ClassCastException here, which ends the collection.
        val snapshot = value as QuerySnapshot
        // With ESTIMATE, pending server timestamps come back as local estimates instead of null.
        val roster = snapshot.toObjects(
            ReturnTruckPost::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Only the surviving posts of the deduplication plan are emitted.
        val plan = DataIntegrityDiagnostics.planReturnTruckDeduplication(roster)
        downstream.emit(plan.survivors)
    }
}
