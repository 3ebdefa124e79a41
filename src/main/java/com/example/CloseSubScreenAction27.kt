/*
 * Calls the view model's closeSubScreen each time this no-argument callback runs.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class CloseSubScreenAction27(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeSubScreen()
  }
}
