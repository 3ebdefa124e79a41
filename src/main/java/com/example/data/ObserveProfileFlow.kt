/*
 * Adapts an untyped upstream flow into a UserProfile flow by routing every upstream item through
 * an ObserveProfileCollector wrapped around the caller's collector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveProfileFlow(
    private val flow: Flow<Any>
) : Flow<UserProfile> {
    override suspend fun collect(
        collector: FlowCollector<UserProfile>
    ) {
        flow.collect(
            ObserveProfileCollector(collector)
        )
    }
}
