/*
 * Wraps an untyped upstream flow so each emission is mapped and sorted by FleetDriversMapCollector
 * before reaching the caller.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FleetDriversMappedFlow(
    private val upstream: Flow<Any?>,
) : Flow<List<FleetDriver>> {
    override suspend fun collect(collector: FlowCollector<List<FleetDriver>>) {
        upstream.collect(FleetDriversMapCollector(collector))
    }
}
