/*
 * Passes a TripRecord and a code string, in that order, to submitPodAndReleasePayout on the view
 * model.
 */
package com.example

import com.example.data.TripRecord
import com.example.ui.TruckwalaViewModel

class SubmitPodAction(
  private val viewModel: TruckwalaViewModel,
) : (TripRecord, String) -> Unit {
  override fun invoke(trip: TripRecord, code: String) {
    viewModel.submitPodAndReleasePayout(trip, code)
  }
}
