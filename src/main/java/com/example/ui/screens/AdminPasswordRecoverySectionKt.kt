/*
 * Sends an admin password reset for one user through the backend client and shows the outcome in
 * the dialog's shared state. Success copies the new password to the clipboard and reports the
 * server's reply, and failure stores an error message.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.Msg91BackendClient
import com.example.data.PasswordRecoveryRequest
import com.example.data.RecoveryRequestStatus

private suspend fun adminCloudPasswordResetDialogSubmit(
    context: Context,
    cleanUid: String,
    newPassword: MutableState<String>,
    clipboard: ClipboardManager,
    ticket: PasswordRecoveryRequest?,
    onAutoResolveTicket: (PasswordRecoveryRequest, String) -> Unit,
    onResetSuccess: (String) -> Unit,
    isSubmitting: MutableState<Boolean>,
    adminNotes: MutableState<String>,
    errorMessage: MutableState<String>,
) {
    // Both branches below clear isSubmitting, so the busy state ends whatever the result.
    val result = Msg91BackendClient.adminResetUserPassword(context, cleanUid, newPassword.value)
    result.onSuccess { body ->
        isSubmitting.value = false
        clipboard.setText(AnnotatedString(newPassword.value))
        // Only a pending request is auto-resolved, using the current admin notes; a null request
        // is skipped.
        if (ticket != null && ticket.status == RecoveryRequestStatus.PENDING.apiValue) {
            onAutoResolveTicket(ticket, adminNotes.value)
        }
        onResetSuccess("$body Temporary password copied to clipboard.")
    }
    result.onFailure {
        isSubmitting.value = false
        errorMessage.value = it.localizedMessage ?: "Failed to reset password."
    }
}
