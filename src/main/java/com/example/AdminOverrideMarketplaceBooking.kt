/*
 * Adapts the view model to a three-argument function whose load, string and flag go unchanged, in
 * order, to adminOverrideMarketplaceBooking.
 */
package com.example

import com.example.data.MarketplaceLoad
import com.example.ui.TruckwalaViewModel

internal class AdminOverrideMarketplaceBooking(private val viewModel: TruckwalaViewModel) : (MarketplaceLoad, String, Boolean) -> Unit {
    override fun invoke(booking: MarketplaceLoad, newTripStatus: String, releaseEscrow: Boolean) = viewModel.adminOverrideMarketplaceBooking(booking, newTripStatus, releaseEscrow)
}
