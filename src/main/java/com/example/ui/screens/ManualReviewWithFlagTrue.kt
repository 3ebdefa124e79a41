/*
 * Binds one recovery request to the manual review callback, so invoking it passes that request
 * with true.
 */
package com.example.ui.screens

import com.example.data.PasswordRecoveryRequest

private class ManualReviewWithFlagTrue(
    private val onPromptManualReview: (PasswordRecoveryRequest, Boolean) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    override fun invoke() {
        onPromptManualReview(request, true)
    }
}
