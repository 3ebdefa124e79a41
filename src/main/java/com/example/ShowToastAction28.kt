/*
 * String callback handing each message, unchanged, to the view model's showToast.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class ShowToastAction28(
  private val viewModel: TruckwalaViewModel,
) : (String) -> Unit {
  override fun invoke(message: String) {
    viewModel.showToast(message)
  }
}
