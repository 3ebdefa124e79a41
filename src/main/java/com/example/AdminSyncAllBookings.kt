/*
 * A no-argument function that calls adminSyncAllBookings on the held view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class AdminSyncAllBookings(private val viewModel: TruckwalaViewModel) : () -> Unit {
    override fun invoke() = viewModel.adminSyncAllBookings()
}
