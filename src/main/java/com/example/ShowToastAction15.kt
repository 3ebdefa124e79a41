/*
 * String callback passing its message, unchanged, to the view model's showToast method.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class ShowToastAction15(
  private val viewModel: TruckwalaViewModel,
) : (String) -> Unit {
  override fun invoke(message: String) {
    viewModel.showToast(message)
  }
}
