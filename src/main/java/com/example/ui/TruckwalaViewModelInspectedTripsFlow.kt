/*
 * Turns each trip list from the source flow into UiState.Success, so this flow emits only success
 * states.
 */
package com.example.ui

import com.example.data.TripRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TruckwalaViewModelInspectedTripsFlow(
    private val source: Flow<List<TripRecord>>,
) : Flow<UiState<List<TripRecord>>> {
    override suspend fun collect(
        collector: FlowCollector<UiState<List<TripRecord>>>
    ) {
        // Source errors are not caught here; they propagate to the collector.
        source.collect { list ->
            collector.emit(UiState.Success(list))
        }
    }
}
