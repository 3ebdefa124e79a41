/*
 * String callback that forwards its message to the view model's showToast.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class ShowToastAction31(
  private val viewModel: TruckwalaViewModel,
) : (String) -> Unit {
  override fun invoke(message: String) {
    viewModel.showToast(message)
  }
}
