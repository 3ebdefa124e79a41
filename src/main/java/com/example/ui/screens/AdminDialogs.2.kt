/*
 * Renders the confirm and cancel buttons of the add-managed-user dialog, reading and writing the
 * dialog's shared MutableState holders only through the accessor helpers. The confirm click parses
 * the wallet and fastag texts to Long, sets the saving flag, clears the error and passes the
 * trimmed inputs to onCreate along with a completion callback. That callback clears saving, then
 * either dismisses the dialog or stores the failure message. While saving is true, both buttons
 * are disabled, so no second submit or cancel can happen until the callback runs.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.PortalRole
import com.example.ui.theme.pureWhite
import com.example.ui.theme.truckOrange

// This excerpt holds the provisioning button, its role-selection helper and the dismiss
// button of the add-managed-user dialog. Members declared in other parts that this part uses:
// private fun readName(name: MutableState<String>): String
// private fun readEmail(email: MutableState<String>): String
// private fun readRole(selectedRole: MutableState<PortalRole>): PortalRole
// private fun setSelectedRole(selectedRole: MutableState<PortalRole>, role: PortalRole)
// private fun readWallet(walletText: MutableState<String>): String
// private fun readFastag(fastagText: MutableState<String>): String
// private fun readSaving(isSaving: MutableState<Boolean>): Boolean
// private fun writeSaving(isSaving: MutableState<Boolean>, saving: Boolean)
// private fun writeError(errorText: MutableState<String?>, message: String?)

// Click handler for a role option in the role picker.
private fun selectRole(role: PortalRole, selectedRole: MutableState<PortalRole>) {
    setSelectedRole(selectedRole, role)
}

@Composable
internal fun ProvisionButton(
    validEmail: Boolean,
    onCreate: (
        String,
        String,
        PortalRole,
        Long,
        Long,
        ((Result<Unit>) -> Unit)?,
    ) -> Unit,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    name: MutableState<String>,
    walletText: MutableState<String>,
    fastagText: MutableState<String>,
    errorText: MutableState<String?>,
    email: MutableState<String>,
    selectedRole: MutableState<PortalRole>,
) {
    // The button is enabled only when no save is running, the trimmed name is non-empty and the
    // caller reports a valid email. For example, a name of "  " disables it.
    val enabled = !readSaving(isSaving) &&
        readName(name).trim().isNotEmpty() &&
        validEmail
    val colors = ButtonDefaults.buttonColors(containerColor = truckOrange)
    val modifier = Modifier.testTag("confirm_add_user_button")
    // Keyed only on onCreate and onDismiss, so text edits do not rebuild the lambda. It still sees
    // current input because it reads the state holders at click time.
    val onClick: () -> Unit =
        remember(onCreate, onDismiss) {
            {
                // Blank or non-numeric text such as "" or "12.5" becomes 0L instead of blocking
                // the submit, while "250" becomes 250L.
                val wallet = readWallet(walletText).toLongOrNull() ?: 0L
                val fastag = readFastag(fastagText).toLongOrNull() ?: 0L
                // Setting saving before onCreate runs disables both buttons at once, which blocks
                // a double submit. Clearing the error removes the message left by an earlier
                // failed attempt.
                writeSaving(isSaving, true)
                writeError(errorText, null)
                onCreate(
                    readName(name).trim(),
                    readEmail(email).trim(),
                    readRole(selectedRole),
                    wallet,
                    fastag,
                ) { result ->
                    writeSaving(isSaving, false)
                    // Saving is already cleared in both outcomes, so a failure re-enables the
                    // buttons for a retry. The fallback text is shown when the exception has no
                    // localizedMessage.
                    if (result.isSuccess) onDismiss()
                    result.exceptionOrNull()?.let { error ->
                        writeError(
                            errorText,
                            error.localizedMessage ?: "Could not provision user.",
                        )
                    }
                }
            }
        }
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        // The spinner and the label both follow the same saving flag, so they switch together.
        if (readSaving(isSaving)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = pureWhite,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = if (readSaving(isSaving)) "Saving..." else "Provision User",
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun DismissButton(
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
) {
    // Cancel stays disabled while saving, so the dialog cannot close before the completion
    // callback has cleared the flag.
    TextButton(onClick = onDismiss, enabled = !readSaving(isSaving)) {
        Text("Cancel")
    }
}
