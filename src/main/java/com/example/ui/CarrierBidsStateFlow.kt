/*
 * Turns a flow of carrier bid lists into UI state emissions.
 */
package com.example.ui

import com.example.data.CarrierBid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarrierBidsStateFlow(
    private val flow: Flow<List<CarrierBid>>,
) : Flow<UiState<List<CarrierBid>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<CarrierBid>>>) {
        // Each collect re-collects the upstream and wraps every list as Success, never as any
        // other state.
        flow.collect { data -> collector.emit(UiState.Success(data)) }
    }
}
