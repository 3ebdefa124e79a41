/*
 * No-argument callback that forwards to the view model's openAppAnalysisScreen.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class OpenAppAnalysisScreenAction(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.openAppAnalysisScreen()
  }
}
