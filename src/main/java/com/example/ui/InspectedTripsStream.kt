/*
 * Chooses the trips stream from a nullable user id and forwards it to the given collector. A
 * non-null id gives that user's trips mapped to UI state, with failures sent to a catch handler. A
 * null id gives one empty success state.
 */
package com.example.ui

import com.example.data.TripRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// ── Inspected user trips ────────────────────────────────────────────────────

class InspectedTripsStream(
    private val model: TruckwalaViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<UiState<List<TripRecord>>>,
        userId: String?
    ) {
        val flow = if (userId != null) 
        {
            // The id here is the value passed in, not model.currentUserId, which the other streams
            // use.
            TruckwalaViewModelInspectedTripsFlow(model.repository.observeTrips(userId))
                .catch { model.inspectedTripsErrorHandler(this, it) }
        } else {
            // No user selected yields an empty Success list, not an error or loading state.
            flowOf(UiState.Success(emptyList()))
        }
        
        collector.emitAll(flow)
    }
}
