/*
 * Forwards each message string directly to the view model's showToast, adding no logic.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class ShowToastAction19(
  private val viewModel: TruckwalaViewModel,
) : (String) -> Unit {
  override fun invoke(message: String) {
    viewModel.showToast(message)
  }
}
