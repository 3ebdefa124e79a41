/*
 * Suspending invoke operator taking a CoroutineScope; its body only calls the view model's
 * closeSubScreen.
 */
package com.example

import com.example.ui.TruckwalaViewModel
import kotlinx.coroutines.CoroutineScope

class CloseSubScreenCoroutine(
  private val viewModel: TruckwalaViewModel,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    viewModel.closeSubScreen()
  }
}
