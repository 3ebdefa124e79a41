/*
 * Binds one recovery request to the reset callback, so invoking it with no arguments forwards that
 * request.
 */
package com.example.ui.screens

import com.example.data.PasswordRecoveryRequest

private class CloudPasswordResetPrompt(
    private val onPromptCloudPasswordReset: (PasswordRecoveryRequest) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    override fun invoke() {
        onPromptCloudPasswordReset(request)
    }
}
