/*
 * No-argument callback that calls the view model's markAllEmailNotificationsRead.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class MarkAllEmailNotificationsReadAction(
  private val viewModel: TruckwalaViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.markAllEmailNotificationsRead()
  }
}
