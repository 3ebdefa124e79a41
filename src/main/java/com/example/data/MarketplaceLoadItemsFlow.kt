/*
 * Turns each Firestore query snapshot into one list of load items: the documents are read as
 * marketplace loads, cut down to the deduplication survivors, converted and emitted in order.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each QuerySnapshot into a list of [LoadItem], deduplicating the loads first
 * using [DataIntegrityDiagnostics.planMarketplaceLoadDeduplication].
 */
internal class MarketplaceLoadItemsFlow(private val source: Flow<QuerySnapshot>) : Flow<List<LoadItem>> {
    override suspend fun collect(collector: FlowCollector<List<LoadItem>>) {
        source.collect { snapshots ->
            val allLoads = snapshots.toObjects(MarketplaceLoad::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            // Deduplicate
            val plan = DataIntegrityDiagnostics.planMarketplaceLoadDeduplication(allLoads)
            // Conversion happens after deduplication, so discarded duplicates are never converted
            // into load items.
            val loadItems = plan.survivors.map { it.toLoadItem() }
            collector.emit(loadItems)
        }
    }
}
