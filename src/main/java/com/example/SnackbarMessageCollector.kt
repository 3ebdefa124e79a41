/*
 * Shows each collected string as a snackbar; showSnackbar suspends until dismissed, so messages
 * queue.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
  private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    snackbarHostState.showSnackbar(value)
  }
}
