/*
 * Converts every query snapshot to a LoadItem list and emits it downstream.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class LoadsMapCollector(
    private val downstream: FlowCollector<List<LoadItem>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // An empty result emits an empty list, and pending server timestamps are estimated
        // locally.
        downstream.emit(value.toObjects(LoadItem::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE))
    }
}
