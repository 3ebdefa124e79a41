/*
 * Adapts an untyped upstream flow of document snapshots into a SystemConfig flow by wrapping each
 * caller's collector in ObserveSystemConfigCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveSystemConfigFlow(
    private val flow: Flow<Any>
) : Flow<SystemConfig> {
    override suspend fun collect(
        collector: FlowCollector<SystemConfig>
    ) {
        flow.collect(
            ObserveSystemConfigCollector(collector)
        )
    }
}
