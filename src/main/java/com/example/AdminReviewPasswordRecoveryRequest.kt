/*
 * Adapts the view model to a three-argument function whose request, flag and string reach
 * adminReviewPasswordRecoveryRequest unchanged and in the same order.
 */
package com.example

import com.example.data.PasswordRecoveryRequest
import com.example.ui.TruckwalaViewModel

internal class AdminReviewPasswordRecoveryRequest(private val viewModel: TruckwalaViewModel) : (PasswordRecoveryRequest, Boolean, String) -> Unit {
    override fun invoke(request: PasswordRecoveryRequest, resolved: Boolean, adminNotes: String) = viewModel.adminReviewPasswordRecoveryRequest(request, resolved, adminNotes)
}
