/*
 * Turns each Firestore query snapshot into one deduplicated list of marketplace loads, with
 * pending server timestamps read as local estimates instead of left empty.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MarketplaceLoadsFlow(private val source: Flow<QuerySnapshot>) : Flow<List<MarketplaceLoad>> {
    override suspend fun collect(collector: FlowCollector<List<MarketplaceLoad>>) {
        source.collect { snapshots ->
            val allLoads = snapshots.toObjects(MarketplaceLoad::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Deduplicate
            val plan = DataIntegrityDiagnostics.planMarketplaceLoadDeduplication(allLoads)
            // Survivors stay as the model type with no conversion, so a collector gets exactly
            // what the deduplication plan kept.
            collector.emit(plan.survivors)
        }
    }
}
