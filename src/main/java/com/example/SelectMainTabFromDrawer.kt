/*
 * Forwards a chosen MainTab to the view model's selectTab, the same single call SelectMainTab
 * makes.
 */
package com.example

import com.example.ui.MainTab
import com.example.ui.TruckwalaViewModel

class SelectMainTabFromDrawer(
            private val viewModel: TruckwalaViewModel,
        ) : (MainTab) -> Unit {
  override fun invoke(tab: MainTab) {
    viewModel.selectTab(tab)
  }
}
