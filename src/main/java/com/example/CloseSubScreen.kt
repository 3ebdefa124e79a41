/*
 * A no-argument function whose invoke only calls closeSubScreen on the view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class CloseSubScreen(private val viewModel: TruckwalaViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSubScreen()
}
