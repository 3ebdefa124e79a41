/*
 * Adapts the view model to a three-argument function whose request, flag and string reach
 * adminReviewPasswordRecoveryRequest unchanged and in the same order.
 */
package com.example

import com.example.data.PasswordRecoveryRequest
import com.example.ui.TruckwalaViewModel

internal class AdminReviewPasswordRecoveryRequest(private val viewModel: TruckwalaViewModel) : (PasswordRecoveryRequest, Boolean, String) -> Unit {
    override fun invoke(p1: PasswordRecoveryRequest, p2: Boolean, p3: String) = viewModel.adminReviewPasswordRecoveryRequest(p1, p2, p3)
}
