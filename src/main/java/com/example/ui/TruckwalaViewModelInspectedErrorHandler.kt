/*
 * Sends errors from the inspected trips stream to emitStreamError with the label "inspected trips"
 * and the same collector.
 */
package com.example.ui

import com.example.data.TripRecord
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun TruckwalaViewModel.inspectedTripsErrorHandler(
    collector: FlowCollector<UiState<List<TripRecord>>>,
    error: Throwable,
) {
    collector.emitStreamError(error, "inspected trips")
}
