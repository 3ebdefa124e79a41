/*
 * The admin tab's dialogs and sheets: the add-managed-user dialog (with its buttons and form),
 * the manage-user sheet and its parts, and the sheet that lists one user's trips with override
 * cards. Each part below keeps its own description.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.data.TripRecord
import com.example.data.normalizeEmailDocId
import com.example.ui.UiState
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AlertRedBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.FuelTypography
import com.example.ui.theme.InterFontFamily
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.bezelLine
import com.example.ui.theme.deepSlate
import com.example.ui.theme.offlineText
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import java.util.Locale

/*
 * Shows a dialog for adding a managed user. AddManagedUserDialog keeps the form state in
 * remembered MutableState holders and passes the same holders to the confirm button, dismiss
 * button and form, so all three share one state. The small read/write helpers wrap each holder's
 * value. Dismiss requests go through a saving check before the dialog closes.
 */


/**
 * Each read/write pair only reads or assigns the holder's value. Writing a MutableState makes
 * composables that read it recompose.
 */
private fun readName(state: MutableState<String>): String = state.value
private fun writeName(state: MutableState<String>, value: String) { state.value = value }

private fun readEmail(state: MutableState<String>): String = state.value
private fun writeEmail(state: MutableState<String>, value: String) { state.value = value }

private fun readRole(state: MutableState<PortalRole>): PortalRole = state.value
private fun writeRole(state: MutableState<PortalRole>, value: PortalRole) { state.value = value }

private fun readWallet(state: MutableState<String>): String = state.value
private fun writeWallet(state: MutableState<String>, value: String) { state.value = value }

private fun readFastag(state: MutableState<String>): String = state.value
private fun writeFastag(state: MutableState<String>, value: String) { state.value = value }

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value
private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

// The dialog cannot be dismissed while a save is in progress.
private fun dismissIfNotSaving(onDismiss: () -> Unit, savingState: MutableState<Boolean>) {
    if (!readSaving(savingState)) onDismiss()
}

@Composable
fun AddManagedUserDialog(
    onCreate: (String, String, PortalRole, Long, Long, (Result<Unit>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps these holders across recompositions, so typed text and the saving flag
    // survive them. Without it, every recomposition would reset the form to its defaults.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(PortalRole.SHIPPER) }
    val wallet = remember { mutableStateOf("25000") }
    val fastag = remember { mutableStateOf("4500") }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition because it reads the email state. It is true only when
    // normalizeEmailDocId returns non-null for the current text.
    val validEmail = normalizeEmailDocId(readEmail(email)) != null

    // onDismissRequest goes through the saving check, so tapping outside or pressing back while
    // saving leaves the dialog open.
    AlertDialog(
        onDismissRequest = { dismissIfNotSaving(onDismiss, isSaving) },
        confirmButton = {
            ProvisionButton(validEmail, onCreate, onDismiss, isSaving, name, wallet, fastag, errorMessage, email, role)
        },
        dismissButton = { DismissButton(onDismiss, isSaving) },
        title = { Text("Add Managed User") },
        text = { AddManagedUserDialogBody(name, isSaving, errorMessage, email, role, wallet, fastag) },
        containerColor = pureWhite
    )
}

/*
 * Renders the confirm and cancel buttons of the add-managed-user dialog, reading and writing the
 * dialog's shared MutableState holders only through the accessor helpers. The confirm click parses
 * the wallet and fastag texts to Long, sets the saving flag, clears the error and passes the
 * trimmed inputs to onCreate along with a completion callback. That callback clears saving, then
 * either dismisses the dialog or stores the failure message. While saving is true, both buttons
 * are disabled, so no second submit or cancel can happen until the callback runs.
 */

// Click handler for a role option in the role picker.
private fun selectRole(role: PortalRole, selectedRole: MutableState<PortalRole>) {
    writeRole(selectedRole, role)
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
        (Result<Unit>) -> Unit,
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

/*
 * Renders the form for adding a managed user. Every input is a MutableState owned by the caller,
 * which reads the values back and drives the saving and error states. While isSaving is true, all
 * text fields and role chips are disabled. Typing in the name or email field clears errorText. The
 * balance fields store only digit strings, and the caller has to parse them.
 */

/*
 * Content of the add-managed-user dialog: name and email fields, role picker,
 * wallet and FASTag balance fields, and the error text when one is set.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddManagedUserDialogBody(
    name: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorText: MutableState<String?>,
    email: MutableState<String>,
    selectedRole: MutableState<PortalRole>,
    walletText: MutableState<String>,
    fastagText: MutableState<String>
) {
    // The column scrolls vertically so every field stays reachable when the form is taller than
    // the space the dialog gives it.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Role, status, and balances bind automatically when this email signs in with Google.",
            color = slateBody,
            style = MaterialTheme.typography.bodySmall
        )
        // Each edit clears errorText, so an old message disappears as soon as the user changes the
        // input.
        OutlinedTextField(
            value = name.value,
            onValueChange = {
                name.value = it
                errorText.value = null
            },
            modifier = Modifier.fillMaxWidth().testTag("add_user_name_input"),
            enabled = !isSaving.value,
            label = { Text("Name") },
            singleLine = true
        )
        // The email keyboard type only changes which keyboard appears. Nothing here checks the
        // format, so any text the user types lands in email.value.
        OutlinedTextField(
            value = email.value,
            onValueChange = {
                email.value = it
                errorText.value = null
            },
            modifier = Modifier.fillMaxWidth().testTag("add_user_email_input"),
            enabled = !isSaving.value,
            label = { Text("Google email") },
            placeholder = { Text("user@example.com") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )
        Text(
            "ASSIGN RBAC ROLE",
            color = slateMuted,
            style = MaterialTheme.typography.labelSmall
        )
        // FlowRow wraps the role chips onto extra lines when they don't fit in one row, keeping
        // 8dp gaps both across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip is drawn per PortalRole entry, in declaration order. A new enum entry gets
            // a chip and a test tag with no change here.
            for (role in PortalRole.entries) {
                // A chip is highlighted when its role equals the shared selection, so exactly one
                // chip is highlighted at a time.
                val selected = role == selectedRole.value
                // The test tag lowercases the role name with Locale.ROOT, so it is the same on
                // every device locale. For example, an entry named DRIVER would get the tag
                // add_user_role_driver. Clicks are ignored while saving.
                Surface(
                    modifier = Modifier
                        .clickable(enabled = !isSaving.value) { selectedRole.value = role }
                        .testTag("add_user_role_${role.name.lowercase(Locale.ROOT)}"),
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) truckPeachContainer else softBlueTint,
                    border = BorderStroke(1.dp, if (selected) truckOrange else slateBorder)
                ) {
                    // Bold orange text marks the selected chip. The other chips use medium-weight
                    // slate text.
                    Text(
                        role.label,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) truckOrange else deepSlate,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        )
                    )
                }
            }
        }
        // Both balance fields use weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Minus signs, decimal points and separators are dropped. For example, typing 1,200.50
            // stores 120050. The stored value is either empty or digits only, so the caller must
            // handle the empty string.
            OutlinedTextField(
                value = walletText.value,
                // Only digits are kept
                onValueChange = { walletText.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                enabled = !isSaving.value,
                label = { Text("Wallet balance") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // This field applies the same digit-only filter as the wallet field.
            OutlinedTextField(
                value = fastagText.value,
                onValueChange = { fastagText.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                enabled = !isSaving.value,
                label = { Text("FASTag balance") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        // isNullOrBlank hides the error box for a null, empty or whitespace-only message, so each
        // of these clears the box.
        if (!errorText.value.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = alertRedBg
            ) {
                // The !! relies on the null check just above it.
                Text(
                    errorText.value!!,
                    modifier = Modifier.padding(10.dp),
                    color = alertRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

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
                listOf("ACTIVE", "SUSPENDED", "Pending&Overdue").forEach { status ->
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

/*
 * Renders the admin form for editing one directory user, with every editable value held in
 * MutableState objects owned by the caller, so edits persist across recompositions and the caller
 * can compare them with the stored user. Input handlers write to those states. Save and delete
 * hand the current values to onSaveChanges and onDeleteUser, along with a completion lambda taking
 * (success, message). That lambda clears isSaving and fills the feedback banner. isSaving disables
 * almost every control while a call is pending, and isCurrentAdminSelf locks the role chips and
 * hides the status and delete sections.
 */

// Role values the body's two role chips store; both are PortalRole api values, since "TRANSPORTER"
// is no PortalRole and PortalRole.fromApi would read it as SHIPPER.
private val ROLE_TRANSPORTER = PortalRole.FLEET_OWNER.apiValue
private val ROLE_ADMIN = PortalRole.ADMIN.apiValue

// Body of the manage-user bottom sheet: identity header, feedback banner, name and
// role editors, access status, wallet and FASTag fields, and the save, inspect and
// delete actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ManageUserSheetBody(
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
                containerColor = if (user.linkedGoogleAccount) VerifiedGreenBg else SoftBlueTint,
                contentColor = if (user.linkedGoogleAccount) VerifiedGreen else SoftBlueText,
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
                val parsedWallet = walletInput.value.ifBlank { user.walletBalance.toString() }
                val parsedFastag = fastagInput.value.ifBlank { user.fastagBalance.toString() }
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

/*
 * Renders a role picker for one user record: a wrapping row of chips, one per PortalRole, and a
 * help text for the chosen role. Three remembered states drive it. selectedRole moves with chip
 * taps, feedbackMessage is cleared on each tap, and isSaving locks every chip. When the record
 * being edited has the same email as the signed-in user, only the ADMIN chip stays tappable and an
 * extra note explains how to preview other roles.
 */

/** The directory record the role picker below edits; its portalRole is the record's role. */
typealias AppUserRecord = ManagedDirectoryUser

val AppUserRecord.portalRole: PortalRole get() = role

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManagedUserRolePicker(
    user: AppUserRecord,
    currentUser: AppUserRecord?
) {
    // A null currentUser gives a null right side, so this is true only if user.email is also null;
    // otherwise a missing signed-in user never counts as self.
    val isCurrentAdminSelf = user.email == currentUser?.email

    // remember has no key here, so the role is seeded from user.portalRole only on first
    // composition; a new user passed to the same call site keeps the old selection.
    var selectedRole by remember { mutableStateOf(user.portalRole) }
    var feedbackMessage by remember { mutableStateOf<String?>(null) }
    // While true, the clickable on every chip is disabled, whatever the role or self check says.
    var isSaving by remember { mutableStateOf(false) }

            // Role Chips row
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Chips follow the declaration order of PortalRole.entries, and each chip gets a
                // test tag built from the lowercased enum name.
                PortalRole.entries.forEach { role ->
                    val isThisChipActive = selectedRole == role

                    // Special Protection: If current user is the system Admin, disable selection for any role other than ADMIN
                    val isTargetRoleRestricted = isCurrentAdminSelf && role != PortalRole.ADMIN

                    // Only the active chip changes background and border; a restricted chip keeps
                    // the normal inactive look, so only its text colour marks it as locked.
                    val chipShape = RoundedCornerShape(12.dp)
                    val chipBackground = if (isThisChipActive) TruckPeachContainer else SoftBlueTint
                    val chipBorder = BorderStroke(
                        width = 1.5.dp,
                        color = if (isThisChipActive) TruckOrange else SlateBorder
                    )

                    // Tapping a chip only changes local state. For example, an admin editing their
                    // own record can tap ADMIN but none of the other chips, so the sheet can never
                    // select a lower role for oneself.
                    Surface(
                        modifier = Modifier
                            .clickable(
                                enabled = !isTargetRoleRestricted && !isSaving,
                                onClick = {
                                    selectedRole = role
                                    feedbackMessage = null // clear past feedback
                                }
                            )
                            .testTag("assign_role_${role.name.lowercase()}"),
                        shape = chipShape,
                        color = chipBackground,
                        border = chipBorder
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Only the ADMIN chip draws an icon. Its description is null because
                            // the text label beside it already names the role.
                            if (role == PortalRole.ADMIN) {
                                Icon(
                                    imageVector = Icons.Filled.AdminPanelSettings,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = if (isThisChipActive) TruckOrange else DeepSlate
                                )
                                // The gap exists only when the icon is drawn, so other chips start
                                // their label flush at the padding.
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                            // The restriction check wins over the active check. If a self record
                            // already holds a non-ADMIN role, that chip shows the peach active
                            // background with muted text.
                            Text(
                                text = role.label,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = if (isThisChipActive) FontWeight.Bold else FontWeight.Medium
                                ),
                                color = if (isTargetRoleRestricted) SlateMuted else {
                                    if (isThisChipActive) TruckOrange else DeepSlate
                                }
                            )
                        }
                    }
                }
            }

            // Help description of selection
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This reads selectedRole, so it updates as soon as a chip is tapped, before
                // anything is saved.
                Text(
                    text = "${selectedRole.label} access: ${selectedRole.perkLine}",
                    style = MaterialTheme.typography.bodySmall,
                    color = DeepSlate
                )
                // This note appears under the same self condition that disables the non-ADMIN
                // chips.
                if (isCurrentAdminSelf) {
                    Text(
                        text = "Self-protection active: To test Shipper, Fleet Owner, or Pilot views without revoking your own root access, use Role Preview on the Admin banner.",
                        style = MaterialTheme.typography.labelSmall,
                        color = SoftBlueText
                    )
                }
            }
}

/*
 * Builds the admin sheet for one user's trips. It shows a header with the user's identity, then
 * branches on the trips UiState to show a spinner, an error box, an empty-state panel or one card
 * per trip. The parent's three-argument override callback is bound to each trip, so a card only
 * supplies the state string and release flag. AdminTripOverrideCard draws a bordered frame and
 * hands the drawing of the details to AdminTripOverrideCardContent.
 */

// Bottom sheet body listing a user's trips, each with override controls.
@Composable
fun ColumnScope.InspectUserTripsSheetContent(
    targetUser: ManagedDirectoryUser,
    tripsState: UiState<List<TripRecord>>,
    onOverrideTrip: (TripRecord, String, Boolean) -> Unit
) {
    // The scroll comes before the padding in the modifier chain, so the 28dp bottom padding
    // scrolls with the content and ends up below the last card instead of staying fixed.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Trip & Escrow Overrides", style = MaterialTheme.typography.titleLarge, color = deepSlate)
        // The email is used unless it is blank, in which case the userId is used, and an empty
        // string if that is null. For example, a blank email and a null userId give "Workspace:
        // Name ()".
        Text(
            "Workspace: ${targetUser.displayName} (${targetUser.email.ifBlank { targetUser.userId ?: "" }})", 
            style = MaterialTheme.typography.bodySmall, 
            color = slateMuted
        )

        // Only Loading, Error and Success draw anything, so any other state leaves just the two
        // header lines.
        when (tripsState) {
            is UiState.Loading -> {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = truckOrange)
                }
            }
            is UiState.Error -> {
                Surface(shape = RoundedCornerShape(12.dp), color = alertRedBg) {
                    Text(tripsState.message, color = alertRed, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            is UiState.Success -> {
                // An empty Success list gets its own panel, so the user sees a message rather than
                // a blank area under the header.
                if (tripsState.data.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = softBlueTint,
                    ) {
                        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("No bookings or trip logs found.", color = deepSlate, style = MaterialTheme.typography.labelLarge)
                            Text("This user has not initialized any trips on the platform.", color = slateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    // The remember is keyed on both the callback and the trip, so a card's bound
                    // lambda is rebuilt only when one of them changes. Across other recompositions
                    // each card keeps the same callback instance.
                    tripsState.data.forEach { trip ->
                        val onOverrideLambda = remember(onOverrideTrip, trip) {
                            { state: String, release: Boolean -> onOverrideTrip(trip, state, release) }
                        }
                        AdminTripOverrideCard(trip = trip, onOverride = onOverrideLambda)
                    }
                }
            }
        }
    }
}

/**
 * Draws only the card frame, a 14dp rounded tinted surface with a 1dp border. The content call
 * gets the trip and the callback that is already bound to it.
 */
@Composable
private fun AdminTripOverrideCard(trip: TripRecord, onOverride: (String, Boolean) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = softBlueTint,
        border = BorderStroke(1.dp, slateBorder),
    ) {
        AdminTripOverrideCardContent(trip, onOverride)
    }
}

/*
 * Draws one trip as a read-only admin card and reports the admin's choice through the onOverride
 * callback. The card keeps no state of its own. It redraws only when the caller supplies a new
 * TripRecord, so any status or escrow change made in the callback shows up only after the caller
 * passes the updated trip back in.
 */

// Admin card for one trip: code and status pills, route and fare lines, and buttons
// that either reopen the trip in transit or settle it as delivered with escrow released.
@Composable
private fun AdminTripOverrideCardContent(
    trip: TripRecord,
    onOverride: (status: String, releaseEscrow: Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // SpaceBetween pins the monospace trip code to the left edge and the group of pills to the
        // right edge, whatever their widths.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                trip.tripCode,
                color = DeepSlate,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                fontFamily = JetBrainsMonoFamily
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The colours come from an exact string match on status. Only "DELIVERED" and
                // "IN_TRANSIT" get their own colours, and every other value falls to amber, for
                // example "PENDING" or a lowercase "delivered".
                StatusPill(
                    trip.status,
                    when (trip.status) {
                        "DELIVERED" -> VerifiedGreenBg
                        "IN_TRANSIT" -> TruckPeachContainer
                        else -> VerifiedAmberBg
                    },
                    when (trip.status) {
                        "DELIVERED" -> VerifiedGreen
                        "IN_TRANSIT" -> TruckOrange
                        else -> VerifiedAmberText
                    }
                )
                // This pill reads only escrowReleased and ignores status, so a trip can show
                // DELIVERED together with ESCROW LOCKED, or IN_TRANSIT together with ESCROW PAID.
                StatusPill(
                    if (trip.escrowReleased) "ESCROW PAID" else "ESCROW LOCKED",
                    if (trip.escrowReleased) VerifiedGreenBg else PureWhite,
                    if (trip.escrowReleased) VerifiedGreen else DeepSlate
                )
            }
        }
        // substringBefore returns the whole string when there is no comma. For example, "Alpha,
        // Region" becomes "Alpha", while "Alpha" stays "Alpha".
        val originShort = trip.origin.substringBefore(",")
        val destinationShort = trip.destination.substringBefore(",")
        Text(
            "$originShort → $destinationShort",
            color = DeepSlate,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall
        )
        // Unlike the route line above, this line sets no maxLines, so a long vehicle type or
        // driver name makes it wrap.
        Text(
            "${trip.vehicleType} • Fare ₹${formatInr(trip.totalFare)} • Driver: ${trip.driverName}",
            color = SlateBody,
            style = MaterialTheme.typography.bodySmall
        )

        // Both buttons take weight(1f), so they split the row width equally.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons are always shown, whatever the trip's current status. Reopen sends
            // ("IN_TRANSIT", false), and the test tag includes trip.id so that each card's buttons
            // stay distinct when several cards are on screen.
            OutlinedButton(
                onClick = { onOverride("IN_TRANSIT", false) },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("override_reopen_${trip.id}"),
                shape = RoundedCornerShape(10.dp)
            ) { Text("Reopen in Transit") }
            // Settle sends ("DELIVERED", true) and is the only path here that asks for escrow
            // release. Pressing it again on a trip that is already settled sends the same pair
            // again.
            Button(
                onClick = { onOverride("DELIVERED", true) },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("override_settle_${trip.id}"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VerifiedGreen)
            ) { Text("Settle Delivered") }
        }
    }
}
