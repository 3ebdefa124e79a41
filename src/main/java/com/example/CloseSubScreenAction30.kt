/*
 * No-argument callback; each invocation makes one closeSubScreen call on the view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class CloseSubScreenAction30(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeSubScreen()
  }
}
