/*
 * Adapts the view model to a three-argument function that forwards the request, flag and string,
 * in that order, to adminReviewWalletRequest.
 */
package com.example

import com.example.data.WalletApprovalRequest
import com.example.ui.TruckwalaViewModel

internal class AdminReviewWalletRequest(private val viewModel: TruckwalaViewModel) : (WalletApprovalRequest, Boolean, String) -> Unit {
    override fun invoke(request: WalletApprovalRequest, approve: Boolean, adminNotes: String) = viewModel.adminReviewWalletRequest(request, approve, adminNotes)
}
