/*
 * Binds one recovery request to the manual review callback, so invoking it passes that request
 * with false.
 */
package com.example.ui.screens

import com.example.data.PasswordRecoveryRequest

private class ManualReviewWithFlagFalse(
    private val onPromptManualReview: (PasswordRecoveryRequest, Boolean) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    override fun invoke() {
        onPromptManualReview(request, false)
    }
}
