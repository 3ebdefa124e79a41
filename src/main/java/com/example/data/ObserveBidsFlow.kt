/*
 * Maps a flow of Firestore query snapshots to a flow of carrier bid lists, converted per snapshot
 * by ObserveBidsCollector.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveBidsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<CarrierBid>> {
    override suspend fun collect(collector: FlowCollector<List<CarrierBid>>) {
        source.collect(ObserveBidsCollector(collector))
    }
}
