/*
 * Converts each upstream QuerySnapshot into TripRecord objects and forwards the whole list
 * unchanged, with no deduplication.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveTripsCollector<T>(private val downstream: FlowCollector<List<TripRecord>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as QuerySnapshot
        // Estimated server timestamps keep unsynced local writes from having null time fields.
        val roster = snapshot.toObjects(
            TripRecord::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // An empty query result is emitted as an empty list, not skipped.
        downstream.emit(roster)
    }
}
