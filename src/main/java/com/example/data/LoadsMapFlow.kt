/*
 * Maps each Firestore query snapshot from the source to a LoadItem list through LoadsMapCollector,
 * subscribing again for every collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.google.firebase.firestore.QuerySnapshot

class LoadsMapFlow(private val source: Flow<QuerySnapshot>) : Flow<List<LoadItem>> {
    override suspend fun collect(collector: FlowCollector<List<LoadItem>>) {
        source.collect(LoadsMapCollector(collector))
    }
}
