/*
 * No-argument callback whose only effect is the view model's closeSubScreen call.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class CloseSubScreenAction18(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeSubScreen()
  }
}
