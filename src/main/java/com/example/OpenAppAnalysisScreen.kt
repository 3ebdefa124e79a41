/*
 * A no-argument function whose invoke calls openAppAnalysisScreen on the held view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class OpenAppAnalysisScreen(private val viewModel: TruckwalaViewModel) : () -> Unit {
    override fun invoke() = viewModel.openAppAnalysisScreen()
}
