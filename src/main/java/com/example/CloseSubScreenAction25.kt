/*
 * No-argument callback that forwards to the view model's closeSubScreen.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class CloseSubScreenAction25(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeSubScreen()
  }
}
