/*
 * Maps a flow of load item lists onto UiState values for collectors.
 */
package com.example.ui

import com.example.data.LoadItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoadItemsStateFlow(
    private val flow: Flow<List<LoadItem>>,
) : Flow<UiState<List<LoadItem>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<LoadItem>>>) {
        // Upstream failures are not caught here, so collectors receive them as exceptions.
        flow.collect { data -> collector.emit(UiState.Success(data)) }
    }
}
