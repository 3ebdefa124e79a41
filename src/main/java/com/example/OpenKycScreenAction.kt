/*
 * No-argument callback that forwards to the view model's openKycScreen.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class OpenKycScreenAction(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.openKycScreen()
  }
}
