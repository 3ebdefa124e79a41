/*
 * Each collect call starts its own collection of the upstream flow, with every item passing
 * through a new ObserveReturnTrucksCollector bound to that caller.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps upstream Firestore query snapshots to deduplicated return-truck posts.
 */
class ObserveReturnTrucksFlow(private val flow: Flow<Any?>) : Flow<List<ReturnTruckPost>> {
    override suspend fun collect(collector: FlowCollector<List<ReturnTruckPost>>) {
        flow.collect(ObserveReturnTrucksCollector(collector))
    }
}
