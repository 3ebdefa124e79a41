/*
 * Shows a bottom sheet where an admin edits one directory user's display name, role, account
 * status, wallet balance and FASTag balance, then saves or deletes that user through callbacks the
 * caller supplies. The draft values live in local Compose state, and each draft is keyed to the
 * user's key and its stored field. A new or updated record from the caller therefore resets the
 * matching draft. The save and delete callbacks each receive a completion lambda, and until that
 * lambda runs `isSaving` disables the inputs and blocks dismissal. The lambda's `Result` becomes a
 * feedback line, and a success also calls `onDismiss`. Deletion needs two taps: the first only
 * arms it and the second calls `onDeleteUser`.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.ui.theme.FuelTypography
import com.example.ui.theme.InterFontFamily
import com.example.ui.theme.bezelLine
import com.example.ui.theme.offlineText
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.pureWhite

/** Detailed admin editor for one user's name, role, balances, FASTag, and trip-history access. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageUserSheet(
    user: ManagedDirectoryUser,
    isCurrentAdminSelf: Boolean,
    onSaveChanges: (
        displayName: String,
        role: PortalRole,
        accountStatus: String,
        walletBalance: Long,
        fastagBalance: Long,
        onResult: (Result<Unit>) -> Unit
    ) -> Unit,
    onInspectTrips: () -> Unit,
    onDeleteUser: (onResult: (Result<Unit>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on both `user.key` and the stored name, so if the caller passes a different user or a
    // changed name, the draft resets to the stored value and any typing in this field is lost.
    var displayName by remember(user.key, user.displayName) { mutableStateOf(user.displayName) }
    var selectedRole by remember(user.key, user.role) { mutableStateOf(user.role) }
    var selectedStatus by remember(user.key, user.accountStatus) { mutableStateOf(user.accountStatus) }
    // The balance is edited as its digit string, so a stored 12500 shows as "12500" paise.
    var walletInput by remember(user.key, user.walletBalance) {
        mutableStateOf(user.walletBalance.toString())
    }
    var fastagInput by remember(user.key, user.fastagBalance) {
        mutableStateOf(user.fastagBalance.toString())
    }
    // Keyed only on `user.key`, so the busy flag, delete arming and feedback survive field updates
    // for the same user but reset when another user is shown.
    var isSaving by remember(user.key) { mutableStateOf(false) }
    var confirmDelete by remember(user.key) { mutableStateOf(false) }
    var feedbackMessage by remember(user.key) { mutableStateOf<String?>(null) }
    var feedbackIsError by remember(user.key) { mutableStateOf(false) }

    // Unparseable balance input counts as the stored balance, so it does not mark the form dirty.
    val hasUnsavedChanges = displayName.trim() != user.displayName ||
        selectedRole != user.role ||
        selectedStatus != user.accountStatus ||
        (walletInput.toLongOrNull() ?: user.walletBalance) != user.walletBalance ||
        (fastagInput.toLongOrNull() ?: user.fastagBalance) != user.fastagBalance
    // Dismiss requests are ignored while a save or delete is pending, so the sheet stays until the
    // completion lambda clears `isSaving`.
    ModalBottomSheet(
        onDismissRequest = { if (!isSaving) onDismiss() },
        containerColor = pureWhite
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Admin User Editor", style = FuelTypography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                user.email,
                style = FuelTypography.labelLarge,
                color = offlineText,
                fontFamily = InterFontFamily
            )

            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = { Text("Full name") },
                leadingIcon = { Icon(Icons.Default.Person, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving
            )

            // When admins edit their own account, the role picker is hidden, so `selectedRole`
            // stays `user.role` and a save sends the stored role back unchanged.
            if (isCurrentAdminSelf) {
                Text(
                    "Signed-in admins keep their administrator role so portal access is not locked out.",
                    style = FuelTypography.bodySmall,
                    color = offlineText,
                    fontFamily = InterFontFamily
                )
            } else {
                Text("Role", style = FuelTypography.labelLarge, fontFamily = InterFontFamily, fontWeight = FontWeight.SemiBold)
                // Builds one radio row per `PortalRole` constant in declaration order. The whole
                // row is the click target and carries the radio-button semantics.
                PortalRole.values().forEach { role ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selectedRole == role,
                                enabled = !isSaving,
                                role = Role.RadioButton,
                                onClick = { selectedRole = role }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // `onClick` is null so the tap is handled once, by the row's `selectable`,
                        // rather than by both the row and the button.
                        RadioButton(
                            selected = selectedRole == role,
                            onClick = null,
                            enabled = !isSaving
                        )
                        // Shows the enum constant's name as written in code, with no display
                        // mapping.
                        Text(role.name, style = FuelTypography.bodyMedium, fontFamily = InterFontFamily)
                    }
                }
            }

            Text("Account status", style = FuelTypography.labelLarge, fontFamily = InterFontFamily, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Statuses are compared as exact strings. A stored status outside this list
                // selects no chip and is kept as-is until one is tapped. Taps are ignored while
                // saving.
                listOf("Active", "Suspended", "Pending&Overdue").forEach { status ->
                    PortalChip(
                        label = status,
                        selected = selectedStatus == status,
                        onClick = { if (!isSaving) selectedStatus = status }
                    )
                }
            }

            // Non-digits are stripped, so a pasted "1,250" becomes "1250" and a minus sign can't
            // be entered. Empty input, or digits beyond `Long.MAX_VALUE` such as
            // "99999999999999999999", make `toLongOrNull` return null, and the stored balance is
            // used instead.
            OutlinedTextField(
                value = walletInput,
                onValueChange = { value -> walletInput = value.filter(Char::isDigit) },
                label = { Text("Wallet balance (paise)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving
            )

            // Follows the same digit filtering and fallback rules as the wallet field.
            OutlinedTextField(
                value = fastagInput,
                onValueChange = { value -> fastagInput = value.filter(Char::isDigit) },
                label = { Text("FASTag balance (paise)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving
            )

            // Appears only after a save or delete callback has reported back. It is red for a
            // failure and green otherwise.
            feedbackMessage?.let { message ->
                Text(
                    message,
                    style = FuelTypography.bodySmall,
                    color = if (feedbackIsError) Color.Red else Color(0xFF47960E),
                    fontFamily = InterFontFamily
                )
            }

            // Enabled only when the form differs from the stored record, no callback is pending,
            // and delete is not armed. On tap it clears old feedback, marks the sheet busy, and
            // sends the drafts. An unparseable balance is sent as the stored balance.
            Button(
                onClick = {
                    feedbackMessage = null
                    isSaving = true
                    onSaveChanges(
                        displayName,
                        selectedRole,
                        selectedStatus,
                        walletInput.toLongOrNull() ?: user.walletBalance,
                        fastagInput.toLongOrNull() ?: user.fastagBalance
                    ) { result ->
                        isSaving = false
                        // A failure shows the exception's localized message. A success has no
                        // exception, so the fixed saved text is used and the sheet then calls
                        // `onDismiss`.
                        feedbackIsError = result.isFailure
                        feedbackMessage = result.exceptionOrNull()?.localizedMessage ?: "User record saved."
                        if (result.isSuccess) onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = hasUnsavedChanges && !isSaving && confirmDelete.not(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF47960E),
                    contentColor = pureWhite
                )
            ) {
                // The label tracks state. If only trailing spaces were added to the name, `trim()`
                // makes the form clean, so the label reads "No changes to save".
                Text(
                    if (isSaving) "Saving…"
                    else if (hasUnsavedChanges) "Save user changes"
                    else "No changes to save",
                    style = FuelTypography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    fontFamily = InterFontFamily
                )
            }

            HorizontalDivider(color = bezelLine)

            // Calls `onInspectTrips` directly, without saving or dismissing, so unsaved drafts
            // stay in this sheet's state.
            OutlinedButton(
                onClick = onInspectTrips,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryBlue)
            ) {
                Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Inspect trip history", fontWeight = FontWeight.Bold, fontFamily = InterFontFamily)
            }

            // Deletion is two-step. The first tap only arms confirmation, and the second tap with
            // `confirmDelete` true runs the delete callback.
            OutlinedButton(
                onClick = {
                    if (!confirmDelete) {
                        // Arming changes this button's label and disables Save. Nothing in this
                        // composable clears it again for the same `user.key`.
                        confirmDelete = true
                        return@OutlinedButton
                    }
                    feedbackMessage = null
                    isSaving = true
                    onDeleteUser { result ->
                        isSaving = false
                        feedbackIsError = result.isFailure
                        // Like save, a success has no exception and falls through to the fixed
                        // deleted text.
                        feedbackMessage = result.exceptionOrNull()?.localizedMessage
                            ?: "User account deleted."
                        // `onDismiss` runs only on success. On failure the sheet stays open with
                        // the error shown, and because confirmation stays armed, the next tap
                        // calls `onDeleteUser` again at once.
                        result.onSuccess { onDismiss() }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)
            ) {
                Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The label switches to the confirmation wording once armed, which is the only
                // on-screen cue that the next tap deletes.
                Text(
                    if (confirmDelete) "Confirm permanent account deletion" else "Delete user",
                    fontWeight = FontWeight.Bold,
                    fontFamily = InterFontFamily
                )
            }
        }
    }
}
