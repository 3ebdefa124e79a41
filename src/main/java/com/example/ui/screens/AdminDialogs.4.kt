/*
 * Renders the admin form for editing one directory user, with every editable value held in
 * MutableState objects owned by the caller, so edits persist across recompositions and the caller
 * can compare them with the stored user. Input handlers write to those states. Save and delete
 * hand the current values to onSaveChanges and onDeleteUser, along with a completion lambda taking
 * (success, message). That lambda clears isSaving and fills the feedback banner. isSaving disables
 * almost every control while a call is pending, and isCurrentAdminSelf locks the role chips and
 * hides the status and delete sections.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.ManagedDirectoryUser
import com.example.ui.components.StatusPill
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AlertRedBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

// Body of the manage-user bottom sheet: identity header, feedback banner, name and
// role editors, access status, wallet and FASTag fields, and the save, inspect and
// delete actions.
@Composable
private fun ManageUserSheet(
    user: ManagedDirectoryUser,
    isCurrentAdminSelf: Boolean,
    hasUnsavedChanges: Boolean,
    displayNameInput: MutableState<String>,
    selectedRole: MutableState<String>,
    selectedStatus: MutableState<String>,
    walletInput: MutableState<String>,
    fastagInput: MutableState<String>,
    feedbackMessage: MutableState<String?>,
    feedbackIsError: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    onSaveChanges: (String, String, String, String, String, (Boolean, String) -> Unit) -> Unit,
    onDeleteUser: ((Boolean, String) -> Unit) -> Unit,
    onInspectTrips: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Vertical scrolling lets the tall form fit inside the sheet on short screens. The trailing
    // bottom padding keeps the last button clear of the sheet edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 1. Header identity block
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the name and email column all width left over after the pill, so
            // long names wrap instead of pushing the pill off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = user.displayName,
                    style = MaterialTheme.typography.titleLarge,
                    color = DeepSlate,
                )
                // Falls back to userId when the email is blank, and to an empty string when userId
                // is also null. For example, an email of "" with a userId of "u42" shows "u42".
                Text(
                    text = user.email.ifBlank { user.userId ?: "" },
                    style = MaterialTheme.typography.bodySmall,
                    color = SlateMuted,
                )
            }
            // The same linkedGoogleAccount flag also decides, further down, whether the trips
            // inspector button appears.
            StatusPill(
                text = if (user.linkedGoogleAccount) "GOOGLE LINKED" else "PENDING SIGN-IN",
                background = if (user.linkedGoogleAccount) VerifiedGreenBg else SoftBlueTint,
                textColor = if (user.linkedGoogleAccount) VerifiedGreen else SoftBlueText,
            )
        }

        // Feedback Alert widget
        if (!feedbackMessage.value.isNullOrBlank()) {
            // The banner appears only for a non-null, non-blank message, so setting
            // feedbackMessage to null anywhere in the form hides it. feedbackIsError picks the red
            // or green palette.
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("manage_user_feedback"),
                color = if (feedbackIsError.value) AlertRedBg else VerifiedGreenBg,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The non-null assertion holds because the enclosing check has already rejected a
                // null message.
                Text(
                    text = feedbackMessage.value!!,
                    color = if (feedbackIsError.value) AlertRed else VerifiedGreen,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                )
            }
        }

        HorizontalDivider(color = SlateBorder)

        // 2. Full Name Editor
        OutlinedTextField(
            value = displayNameInput.value,
            onValueChange = {
                displayNameInput.value = it
                feedbackMessage.value = null
            },
            label = { Text("FULL IDENTITY NAME") },
            modifier = Modifier.fillMaxWidth().testTag("edit_user_name_input"),
            singleLine = true,
            enabled = !isSaving.value,
        )

        // 3. RBAC Role Segmented Selector
        Text(text = "ROLE & PERMISSION LEVEL", style = MaterialTheme.typography.labelSmall, color = SlateMuted)

        // FlowRow wraps the chips onto a second line when the sheet is too narrow to fit both side
        // by side.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only these two roles are offered. If selectedRole holds any other value, neither
            // chip is highlighted and the info text below shows the transporter wording.
            listOf(ROLE_TRANSPORTER, ROLE_ADMIN).forEach { roleOption ->
                val isSelected = selectedRole.value == roleOption
                val chipIco = if (roleOption == ROLE_TRANSPORTER) Icons.Filled.LocalShipping else Icons.Filled.Shield
                // Modifier order matters here. Background and border are drawn first, clip then
                // bounds the clickable's ripple to the rounded shape, and padding after clickable
                // keeps the whole padded chip tappable. The test tag is built from the lowercased
                // role value.
                Row(
                    modifier = Modifier
                        .background(
                            if (isSelected) DeepSlate else SoftBlueTint,
                            RoundedCornerShape(8.dp)
                        )
                        .border(1.dp, if (isSelected) DeepSlate else SlateBorder, RoundedCornerShape(8.dp))
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !isSaving.value && !isCurrentAdminSelf) {
                            // Selection is blocked while saving and for the admin's own account,
                            // so an admin cannot change their own role from this sheet.
                            selectedRole.value = roleOption
                            // Clearing the message hides a stale success or error banner as soon
                            // as the role is edited again. The status options and balance fields
                            // do not clear it.
                            feedbackMessage.value = null
                        }
                        .padding(horizontal = 10.dp, vertical = 7.dp)
                        .testTag("role_chip_${roleOption.lowercase()}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = chipIco,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (isSelected) Color.White else SlateMuted
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = roleOption,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
                        color = if (isSelected) Color.White else SlateBody
                    )
                }
            }
        }

        // Dynamic on-change info Alert helper
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = SoftBlueTint.copy(alpha = 0.7f),
            shape = RoundedCornerShape(12.dp)
        ) {
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = SoftBlueText
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Three cases pick the hint. ADMIN on the admin's own account gets the
                // cannot-be-demoted note, ADMIN on anyone else gets the full-control note, and
                // every other role value gets the transporter note.
                Text(
                    text = if (selectedRole.value == ROLE_ADMIN) {
                        if (isCurrentAdminSelf) {
                            "Primary fleet administrator role cannot be demoted."
                        } else {
                            "ADMIN role grants full global fleet directory control."
                        }
                    } else {
                        "TRANSPORTER role grants local truck operator workflows."
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = SlateBody
                )
            }
        }

        // 4. Access Status Control Toggles
        if (!isCurrentAdminSelf) {
            // This section exists only for other users, so for the admin's own account
            // selectedStatus keeps whatever value the caller gave it.
            Text(text = "ACCOUNT ACCESS STATUS", style = MaterialTheme.typography.labelSmall, color = SlateMuted)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Option 1: ACTIVE
                val isActiveSelected = selectedStatus.value == "ACTIVE"
                // Both options use weight(1f) and split the row into equal halves. Highlighting
                // compares selectedStatus with the literal strings, so any other status value
                // leaves both options unhighlighted.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = !isSaving.value) {
                            // Unlike the name and role editors, choosing a status does not clear
                            // the feedback banner.
                            selectedStatus.value = "ACTIVE"
                        }
                        .testTag("status_active_option"),
                    color = if (isActiveSelected) VerifiedGreenBg else SoftBlueTint,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(
                        1.5.dp,
                        if (isActiveSelected) VerifiedGreen else SlateBorder,
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (isActiveSelected) VerifiedGreen else SlateMuted
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            "ACTIVE",
                            color = if (isActiveSelected) VerifiedGreen else SlateBody,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                        )
                    }
                }

                // Option 2: SUSPENDED
                val isSuspendedSelected = selectedStatus.value == "SUSPENDED"
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = !isSaving.value) {
                            selectedStatus.value = "SUSPENDED"
                        }
                        .testTag("status_suspended_option"),
                    color = if (isSuspendedSelected) AlertRedBg else SoftBlueTint,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(
                        1.5.dp,
                        if (isSuspendedSelected) AlertRed else SlateBorder,
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.Block,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (isSuspendedSelected) AlertRed else SlateMuted
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            "SUSPENDED",
                            color = if (isSuspendedSelected) AlertRed else SlateBody,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                        )
                    }
                }
            }
        }

        // 5. Wallet & FASTag Balance Setup
        Text(text = "WALLET & FASTAG RESERVE CONTROL", style = MaterialTheme.typography.labelSmall, color = SlateMuted)
        // The balances sit side by side, each taking half the width through weight(1f).
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every non-digit character is stripped on each change, so pasting "1,200.50" stores
            // "120050". The number keyboard only suggests digits, while this filter enforces them.
            // An empty field is allowed.
            OutlinedTextField(
                value = walletInput.value,
                onValueChange = { walletInput.value = it.filter { char -> char.isDigit() } },
                label = { Text("WALLET (₹)") },
                modifier = Modifier.weight(1f),
                singleLine = true,
                enabled = !isSaving.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // When a balance field is left blank at save time, the save click sends the user's
            // stored balance instead of an empty string.
            OutlinedTextField(
                value = fastagInput.value,
                onValueChange = { fastagInput.value = it.filter { char -> char.isDigit() } },
                label = { Text("FASTAG (₹)") },
                modifier = Modifier.weight(1f),
                singleLine = true,
                enabled = !isSaving.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }

        // 6. Save button
        Button(
            onClick = {
                val parsedWallet = walletInput.value.ifBlank { user.walletBalance }
                val parsedFastag = fastagInput.value.ifBlank { user.fastagBalance }
                isSaving.value = true
                feedbackMessage.value = null
                onSaveChanges(
                    displayNameInput.value,
                    selectedRole.value,
                    selectedStatus.value,
                    parsedWallet,
                    parsedFastag
                ) { success, message ->
                    isSaving.value = false
                    // The completion lambda inverts success into the error flag. isSaving is
                    // cleared first, which re-enables the inputs before the banner shows the
                    // returned message.
                    feedbackIsError.value = !success
                    // Setting the message after the flag makes the banner render the outcome with
                    // the right colors on the next composition.
                    feedbackMessage.value = message
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("save_user_changes_button"),
            enabled = !isSaving.value && hasUnsavedChanges && displayNameInput.value.trim().isNotEmpty(),
            colors = ButtonDefaults.buttonColors(
                containerColor = TruckOrange,
            ),
            shape = RoundedCornerShape(12.dp)
        ) {
            // While a save or delete is pending, a spinner replaces the label. The button stays
            // disabled while saving, when nothing has changed, or when the trimmed name is empty,
            // so a name of "   " cannot be saved.
            if (isSaving.value) {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp), strokeWidth = 3.dp)
            } else {
                // The "SYSTEM SYNCED" label only ever appears on a disabled button, because
                // hasUnsavedChanges being false also disables it.
                Text(
                    text = if (hasUnsavedChanges) "SAVE PROFILE EDITS" else "SYSTEM SYNCED",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
                )
            }
        }

        // 7. Trips inspector action
        if (user.linkedGoogleAccount && !user.userId.isNullOrBlank()) {
            // Shown only when the account is linked and has a non-blank userId. This click only
            // calls onInspectTrips and changes no local state.
            OutlinedButton(
                onClick = onInspectTrips,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("inspect_user_trips_button"),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = DeepSlate
                ),
                border = BorderStroke(1.dp, DeepSlate.copy(alpha = 0.35f)),
                enabled = !isSaving.value,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("INSPECT USER TRIPS")
            }
        }

        // 8. Double-Confirm Destructive Deletion block
        if (!isCurrentAdminSelf) {
            // The whole deletion block is hidden for the admin's own account, so an admin cannot
            // delete themselves here.
            HorizontalDivider(color = SlateBorder)
            // Deletion takes two taps. The first only sets confirmDelete, which swaps this button
            // for the cancel and confirm pair.
            if (!confirmDelete.value) {
                OutlinedButton(
                    onClick = { confirmDelete.value = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("delete_user_button"),
                    border = BorderStroke(1.dp, AlertRed.copy(alpha = 0.5f)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = AlertRed
                    ),
                    enabled = !isSaving.value,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("DELETE USER")
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cancel just resets confirmDelete, bringing back the single delete button
                    // without calling onDeleteUser.
                    OutlinedButton(
                        onClick = { confirmDelete.value = false },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !isSaving.value,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("CANCEL")
                    }

                    // Unlike save, this click sets isSaving without clearing the existing feedback
                    // message. Any earlier banner stays visible until the delete callback replaces
                    // it.
                    Button(
                        onClick = {
                            isSaving.value = true
                            onDeleteUser { success, message ->
                                isSaving.value = false
                                // The callback follows the same pattern as save, deriving the
                                // banner color from the inverted success flag.
                                feedbackIsError.value = !success
                                feedbackMessage.value = message
                                // confirmDelete is reset whatever the outcome. A failed delete
                                // therefore returns to the single delete button with the error
                                // banner showing.
                                confirmDelete.value = false
                                if (success) {
                                    // The sheet is dismissed only after a successful delete, and
                                    // only after the local state has been updated.
                                    onDismiss()
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(48.dp).testTag("confirm_delete_user_button"),
                        enabled = !isSaving.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AlertRed,
                        ),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("CONFIRM DELETE", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}
