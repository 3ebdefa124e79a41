/*
 * Any state that is not Success contributes an empty list, so loading or error states shrink the
 * result instead of failing.
 */
package com.example.ui

import com.example.data.DataIntegrityDiagnostics
import com.example.data.MarketplaceLoad
import com.example.data.TripRecord

/**
 * The trips that can be tracked: the user's own trips, plus, for admins, the
 * marketplace loads converted to trip records. The combined list is
 * deduplicated and only the surviving trips are returned.
 */
class TruckwalaViewModelTrackableTripsState {
    suspend fun invoke(ownTripsState: UiState<List<TripRecord>>, marketState: UiState<List<MarketplaceLoad>>, admin: Boolean): List<TripRecord> {
    val own: List<TripRecord> = if (ownTripsState is UiState.Success) {
        ownTripsState.data
    } else {
        emptyList()
    }
    // Non-admins never get marketplace loads, even when that state is Success.
    val agreedAsTrips: List<TripRecord> = if (admin) {
        (if (marketState is UiState.Success) marketState.data else emptyList()).map { load: MarketplaceLoad -> load.toTripRecord() }
    } else {
        emptyList()
    }
    // Own trips come before converted loads in the list given to deduplication.
    return DataIntegrityDiagnostics.planTripDeduplication(own + agreedAsTrips).survivors
}
}
