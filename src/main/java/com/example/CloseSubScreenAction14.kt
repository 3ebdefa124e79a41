/*
 * No-argument callback that calls the view model's closeSubScreen once per invocation.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class CloseSubScreenAction14(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeSubScreen()
  }
}
