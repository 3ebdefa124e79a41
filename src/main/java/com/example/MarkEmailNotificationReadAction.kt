/*
 * Takes a notification id and passes it unchanged to the view model's markEmailNotificationRead.
 */
package com.example

import com.example.ui.TruckwalaViewModel

class MarkEmailNotificationReadAction(
  private val viewModel: TruckwalaViewModel,
) : (String) -> Unit {
  override fun invoke(id: String) {
    viewModel.markEmailNotificationRead(id)
  }
}
