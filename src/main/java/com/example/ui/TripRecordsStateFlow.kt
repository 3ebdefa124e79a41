/*
 * Adapts a flow of trip record lists into a flow of UI states.
 */
package com.example.ui

import com.example.data.TripRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TripRecordsStateFlow(
    private val flow: Flow<List<TripRecord>>,
) : Flow<UiState<List<TripRecord>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<TripRecord>>>) {
        // Every list, even an empty one, becomes Success; upstream exceptions pass through
        // unwrapped.
        flow.collect { data -> collector.emit(UiState.Success(data)) }
    }
}
