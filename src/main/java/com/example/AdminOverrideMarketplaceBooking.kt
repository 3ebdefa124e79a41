/*
 * Adapts the view model to a three-argument function whose load, string and flag go unchanged, in
 * order, to adminOverrideMarketplaceBooking.
 */
package com.example

import com.example.data.MarketplaceLoad
import com.example.ui.TruckwalaViewModel

internal class AdminOverrideMarketplaceBooking(private val viewModel: TruckwalaViewModel) : (MarketplaceLoad, String, Boolean) -> Unit {
    override fun invoke(p1: MarketplaceLoad, p2: String, p3: Boolean) = viewModel.adminOverrideMarketplaceBooking(p1, p2, p3)
}
