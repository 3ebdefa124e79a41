/*
 * Adapts the view model to a four-argument function whose invoke passes the string, trip, string
 * and flag unchanged to adminOverrideTrip.
 */
package com.example

import com.example.data.TripRecord
import com.example.ui.TruckwalaViewModel

internal class AdminOverrideTrip(private val viewModel: TruckwalaViewModel) : (String, TripRecord, String, Boolean) -> Unit {
    override fun invoke(targetUserId: String, trip: TripRecord, newStatus: String, releaseEscrow: Boolean) = viewModel.adminOverrideTrip(targetUserId, trip, newStatus, releaseEscrow)
}
