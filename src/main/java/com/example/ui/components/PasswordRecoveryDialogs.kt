/*
 * The two password dialogs. ChangePasswordDialog verifies the current password and sets a new one
 * through AuthHelper's changeCurrentUserPassword. MobilePasswordRecoveryDialog serves accounts
 * registered by mobile number, whose synthetic email cannot receive a reset mail: it files a
 * recovery ticket through the repository for a System Admin to act on. submitPasswordRecovery
 * sends that request and reports the outcome through setters and a completion callback. It only
 * clears the submitting flag and never sets it, so the dialog raises it before calling.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.TruckwalaRepository
import com.example.data.changeCurrentUserPassword
import com.example.data.formatE164Phone
import com.example.ui.theme.AlertRed
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import kotlinx.coroutines.launch

/** A single-line text field; password fields hide their text. */
@Composable
internal fun PortalField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    supportingText: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        supportingText = supportingText?.let { { Text(it) } },
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * Asks for the current password and a new one twice. The change runs against the signed-in
 * Firebase account; on success the dialog hands the confirmation text to onPasswordChanged, and
 * the caller closes it.
 */
@Composable
fun ChangePasswordDialog(
    email: String,
    onDismiss: () -> Unit,
    onPasswordChanged: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        containerColor = PureWhite,
        icon = { Icon(Icons.Filled.LockReset, contentDescription = null, tint = TruckOrange) },
        title = { Text("Change Account Password", fontWeight = FontWeight.Bold, color = DeepSlate) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(email, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                PortalField(currentPassword, { currentPassword = it }, "Current password", "change_password_current", password = true)
                PortalField(newPassword, { newPassword = it }, "New password", "change_password_new", password = true,
                    supportingText = "At least 8 characters with letters and numbers")
                PortalField(confirmPassword, { confirmPassword = it }, "Confirm new password", "change_password_confirm", password = true)
                errorMessage?.let { Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("change_password_error")) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isSubmitting = true
                    errorMessage = null
                    changeCurrentUserPassword(
                        currentPassword, newPassword, confirmPassword, scope,
                        onSuccess = { message ->
                            isSubmitting = false
                            onPasswordChanged(message)
                        },
                        onError = { message ->
                            isSubmitting = false
                            errorMessage = message
                        }
                    )
                },
                enabled = !isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = TruckOrange),
                modifier = Modifier.testTag("change_password_submit")
            ) {
                if (isSubmitting) CircularProgressIndicator(Modifier.size(16.dp), color = PureWhite, strokeWidth = 2.dp)
                else Text("Update Password")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("Cancel", color = SlateMuted) } }
    )
}

/**
 * Files a password recovery ticket for a mobile-number account: the number, a contact email, the
 * account holder's name and a reason. After the ticket is filed the dialog shows its code until
 * the user closes it.
 */
@Composable
fun MobilePasswordRecoveryDialog(
    repository: TruckwalaRepository,
    onDismiss: () -> Unit,
    onRecoveryCompleted: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var mobile by remember { mutableStateOf("") }
    var contactEmail by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var generatedTicketCode by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        containerColor = PureWhite,
        icon = { Icon(Icons.Filled.SupportAgent, contentDescription = null, tint = TruckOrange) },
        title = { Text("Recover Mobile Account", fontWeight = FontWeight.Bold, color = DeepSlate) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (successMessage != null) {
                    Surface(shape = RoundedCornerShape(12.dp), color = VerifiedGreenBg) {
                        Column(Modifier.padding(12.dp)) {
                            generatedTicketCode?.let {
                                Text(it, color = VerifiedGreen, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("password_recovery_ticket"))
                            }
                            Text(successMessage.orEmpty(), color = DeepSlate, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    Text(
                        "Accounts registered with a mobile number can't receive a reset email. Your System Admin resets the password after verifying this request.",
                        color = SlateMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    PortalField(mobile, { mobile = it }, "Registered mobile number (+91)", "password_recovery_mobile", keyboardType = KeyboardType.Phone)
                    PortalField(contactEmail, { contactEmail = it }, "Contact email", "password_recovery_email", keyboardType = KeyboardType.Email)
                    PortalField(fullName, { fullName = it }, "Full name on the account", "password_recovery_name")
                    PortalField(reason, { reason = it }, "Reason (optional)", "password_recovery_reason")
                    errorMessage?.let { Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("password_recovery_error")) }
                }
            }
        },
        confirmButton = {
            if (successMessage != null) {
                Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)) {
                    Text(
                        text = "Done"
                    )
                }
            } else {
                Button(
                    onClick = {
                        isSubmitting = true
                        errorMessage = null
                        val formattedMobile = if (mobile.trim().startsWith("+")) "+" + mobile.filter { it.isDigit() } else formatE164Phone("+91", mobile)
                        scope.launch {
                            submitPasswordRecovery(
                                repository, formattedMobile, contactEmail.trim(), fullName.trim(), reason.trim(),
                                onRecoveryCompleted,
                                setIsSubmitting = { isSubmitting = it },
                                setGeneratedTicketCode = { generatedTicketCode = it },
                                setSuccessMessage = { successMessage = it },
                                setErrorMessage = { errorMessage = it },
                            )
                        }
                    },
                    enabled = !isSubmitting && mobile.isNotBlank() && fullName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = TruckOrange),
                    modifier = Modifier.testTag("password_recovery_submit")
                ) {
                    if (isSubmitting) CircularProgressIndicator(Modifier.size(16.dp), color = PureWhite, strokeWidth = 2.dp)
                    else Text("Submit Request")
                }
            }
        },
        dismissButton = {
            if (successMessage == null) TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("Cancel", color = SlateMuted) }
        }
    )
}

private suspend fun submitPasswordRecovery(
    repository: TruckwalaRepository,
    formattedMobile: String,
    contactEmail: String,
    fullName: String,
    reason: String,
    onRecoveryCompleted: (String) -> Unit,
    setIsSubmitting: (Boolean) -> Unit,
    setGeneratedTicketCode: (String?) -> Unit,
    setSuccessMessage: (String?) -> Unit,
    setErrorMessage: (String?) -> Unit,
) {
    val result = repository.submitPasswordRecoveryRequest(
        "MOBILE",
        formattedMobile,
        contactEmail,
        fullName,
        reason,
    )
    // The success value is the ticket code, which is saved and also embedded in the message.
    result.onSuccess { ticketCode ->
        setIsSubmitting(false)
        setGeneratedTicketCode(ticketCode)
        val message = "Recovery ticket $ticketCode submitted. Share this reference with your System Admin to reset your password."
        setSuccessMessage(message)
        // The message goes to both local state and the caller.
        onRecoveryCompleted(message)
    }.onFailure { error ->
        setIsSubmitting(false)
        // Uses a fixed fallback when the error has no localized message.
        setErrorMessage(error.localizedMessage ?: "Unable to submit recovery request right now.")
    }
}
