/*
 * Callback taking a MainTab and passing it straight to the view model's selectTab.
 */
package com.example

import com.example.ui.MainTab
import com.example.ui.TruckwalaViewModel

class SelectMainTab(
  private val viewModel: TruckwalaViewModel,
) : (MainTab) -> Unit {
  override fun invoke(tab: MainTab) {
    viewModel.selectTab(tab)
  }
}
