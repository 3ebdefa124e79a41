/*
 * No-argument callback that triggers the view model's sendTestAutoEmail call.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class SendTestAutoEmailAction(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.sendTestAutoEmail()
  }
}
