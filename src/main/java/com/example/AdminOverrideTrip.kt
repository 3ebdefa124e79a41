/*
 * Adapts the view model to a four-argument function whose invoke passes the string, trip, string
 * and flag unchanged to adminOverrideTrip.
 */
package com.example

import com.example.data.TripRecord
import com.example.ui.TruckwalaViewModel

internal class AdminOverrideTrip(private val viewModel: TruckwalaViewModel) : (String, TripRecord, String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: TripRecord, p3: String, p4: Boolean) = viewModel.adminOverrideTrip(p1, p2, p3, p4)
}
