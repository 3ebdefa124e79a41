/*
 * Emits one carrier bid list per snapshot, in the query's document order with no sorting.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveBidsCollector(
    private val collector: FlowCollector<List<CarrierBid>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val items = value
            .toObjects(CarrierBid::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        collector.emit(items)
    }
}
