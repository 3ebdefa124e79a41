/*
 * No-argument callback forwarding straight to the view model's flushQueuedAutoEmails.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class FlushQueuedAutoEmailsAction(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.flushQueuedAutoEmails()
  }
}
