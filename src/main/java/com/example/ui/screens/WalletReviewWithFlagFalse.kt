/*
 * Binds one wallet approval request to the review callback, so invoking it passes that request
 * with false.
 */
package com.example.ui.screens

import com.example.data.WalletApprovalRequest

private class WalletReviewWithFlagFalse(
    private val onPromptReview: (WalletApprovalRequest, Boolean) -> Unit,
    private val request: WalletApprovalRequest,
) : Function0<Unit> {
    override fun invoke() {
        onPromptReview(request, false)
    }
}
