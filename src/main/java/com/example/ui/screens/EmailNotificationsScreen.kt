/*
 * Shows an email-notification settings form and a delivery log inside one scrolling list.
 * All data and actions come from the caller: the screen only holds a local draft of the settings
 * and reports changes through callbacks. Once loaded settings arrive, it copies them into the
 * draft. Saving sends the draft back with the email trimmed, while the log section's buttons
 * appear only when there is unread or queued mail.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EmailNotificationRecord
import com.example.data.EmailNotificationSettings
import com.example.data.EmailNotificationType
import com.example.data.UserProfile
import com.example.data.defaultEmailAlertTypes
import com.example.data.normalizeEmailDocId
import com.example.ui.components.StatusPill
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.jetBrainsMonoFamily
import com.example.ui.theme.midnightNavy
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueText
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.verifiedAmberBg
import com.example.ui.theme.verifiedAmberText
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * State is hoisted: the profile, the log and isSaving are read-only inputs, and every user action
 * goes out through the matching callback without changing them here.
 */
@Composable
fun EmailNotificationsScreen(
    profile: UserProfile?,
    fallbackMaskedEmail: String,
    emailLogs: List<EmailNotificationRecord>,
    isSaving: Boolean,
    onSaveSettings: (Boolean, String, List<String>) -> Unit,
    onBackToTabs: () -> Unit,
    onSendTestEmail: () -> Unit,
    onFlushQueuedEmails: () -> Unit,
    onMarkRead: (String) -> Unit,
    onMarkAllRead: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The saved settings as the profile holds them; an empty type list means the defaults.
    val loadedSettings = profile?.let {
        EmailNotificationSettings(
            enabled = it.emailNotificationsEnabled,
            email = it.notificationEmail,
            selectedTypes = it.emailAlertTypes.ifEmpty { defaultEmailAlertTypes }
        )
    }
    // remember keeps this draft across recompositions only, so it starts again at false, empty
    // text and no types whenever the screen re-enters composition, until the load effect below
    // fills it.
    val enabled = remember { mutableStateOf(false) }
    val notificationEmailInput = remember { mutableStateOf("") }
    val selectedTypes = remember { mutableStateOf(emptySet<String>()) }

    // Re-runs whenever loadedSettings changes; null leaves the draft alone, but any new non-null
    // value overwrites unsaved edits, and toSet drops duplicates, so ["a","a","b"] becomes
    // {"a","b"}.
    LaunchedEffect(loadedSettings) {
        if (loadedSettings != null) {
            writeEnabled(enabled, loadedSettings.enabled)
            writeEmailInput(notificationEmailInput, loadedSettings.email)
            selectedTypes.value = loadedSettings.selectedTypes.toSet()
        }
    }

    // A blank address means the account email; anything else must be a valid address.
    val accountEmail = profile?.email.orEmpty().ifBlank { fallbackMaskedEmail }
    val cleanedEmail = readEmailInput(notificationEmailInput).trim()
    val isEmailValid = cleanedEmail.isBlank() || normalizeEmailDocId(cleanedEmail) != null
    val effectiveRecipient = cleanedEmail.ifBlank { accountEmail }
    val unreadCount = emailLogs.count { !it.read }
    val queuedCount = emailLogs.count { it.deliveryStatus == "QUEUED" }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { EmailNotificationsHeader(unreadCount = unreadCount, onBack = onBackToTabs, enabled = enabled) }

        item {
            Surface(shape = RoundedCornerShape(16.dp), color = midnightNavy) {
                NotificationsSettingsContent(enabled, effectiveRecipient, emailLogs, selectedTypes)
            }
        }

        item {
            Surface(shape = RoundedCornerShape(16.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                EmailNotificationsForm(
                    cleanedEmail = cleanedEmail,
                    isEmailValid = isEmailValid,
                    notificationEmailInput = notificationEmailInput,
                    accountEmail = accountEmail,
                    enabled = enabled,
                    selectedTypes = selectedTypes,
                    isSaving = isSaving,
                    effectiveRecipient = effectiveRecipient,
                    // The list order follows the order in which types were added to the set, not
                    // enum order.
                    onSaveSettings = { email, isEnabled, events -> onSaveSettings(isEnabled, email, events.toList()) },
                    onSendTestEmail = onSendTestEmail
                )
            }
        }

        item {
            EmailDeliveryLogHeader(emailLogs, unreadCount, queuedCount, onMarkAllRead, onFlushQueuedEmails)
        }

        items(emailLogs, key = { it.id }) { record ->
            EmailDeliveryLogCard(record) { onMarkRead(record.id) }
        }
    }
}

/*
 * The first form of this screen (raw event keys, no master switch), kept beside the public screen
 * above, which replaces it.
 * Shows an email-notification settings form and a delivery log header inside one scrolling list.
 * All data and actions come from the caller: the screen only holds a local draft of the settings
 * and reports changes through callbacks. On first composition it asks the caller to load settings
 * and clear messages. Once loaded settings arrive, it copies them into the draft. Saving sends the
 * draft back with the email trimmed, while the log section's buttons appear only when there is
 * unread or queued mail.
 */
/**
 * State is hoisted: counts, loaded settings and the notification list are read-only inputs, and
 * every user action goes out through the matching callback without changing them here.
 */
@Composable
private fun EmailNotificationsSettingsList(
    contentPadding: PaddingValues,
    loadedSettings: EmailNotificationSettings?,
    notifications: List<EmailNotificationRecord>,
    queuedCount: Int,
    unreadCount: Int,
    onLoadSettings: () -> Unit,
    onSaveSettings: (Boolean, String, List<String>) -> Unit,
    onClearMessages: () -> Unit,
    onFlushQueuedEmails: () -> Unit,
    onMarkAllRead: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps this draft across recompositions only, so it starts again at false, empty
    // text and no types whenever the screen re-enters composition, until the load effect below
    // fills it.
    var enabled by remember { mutableStateOf(false) }
    var userEmail by remember { mutableStateOf("") }
    var selectedTypes by remember { mutableStateOf(emptySet<String>()) }

    // Keyed on Unit, this runs once each time the screen enters composition, requesting settings
    // first and then clearing messages.
    LaunchedEffect(Unit) {
        onLoadSettings()
        onClearMessages()
    }

    // Re-runs whenever loadedSettings changes; null leaves the draft alone, but any new non-null
    // value overwrites unsaved edits, and toSet drops duplicates, so ["a","a","b"] becomes
    // {"a","b"}.
    LaunchedEffect(loadedSettings) {
        if (loadedSettings != null) {
            enabled = loadedSettings.enabled
            userEmail = loadedSettings.email
            selectedTypes = loadedSettings.selectedTypes.toSet()
        }
    }

    val cleanedEmail = userEmail.trim()

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One row per enum constant in declaration order, checked when that constant's
                // apiValue is in the draft set.
                EmailNotificationType.entries.forEach { eventType ->
                    val isChecked = eventType.apiValue in selectedTypes
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the row flips the current selection
                                selectedTypes = if (isChecked) {
                                    // Set minus and plus build a new set, and assigning it to the
                                    // state triggers recomposition; adding a value already present
                                    // leaves the set unchanged.
                                    selectedTypes - eventType.apiValue
                                } else {
                                    selectedTypes + eventType.apiValue
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox uses its reported checked value rather than isChecked, so
                        // both it and the row tap end in the same set state.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = { checked ->
                                selectedTypes = if (checked) {
                                    selectedTypes + eventType.apiValue
                                } else {
                                    selectedTypes - eventType.apiValue
                                }
                            }
                        )
                        Text(text = eventType.apiValue)
                    }
                }

                // The list order follows the order in which types were added to the set, not enum
                // order.
                Button(
                    onClick = { onSaveSettings(enabled, cleanedEmail, selectedTypes.toList()) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "Save Settings")
                }
            }
        }

        // Second list item: log header with optional mark-read and send-queued actions.
        item {
            EmailDeliveryLogHeader(notifications, unreadCount, queuedCount, onMarkAllRead, onFlushQueuedEmails)
        }
    }
}

// The log header: its count, the mark-all-read action and the send-queued button.
@Composable
private fun EmailDeliveryLogHeader(
    notifications: List<EmailNotificationRecord>,
    unreadCount: Int,
    queuedCount: Int,
    onMarkAllRead: () -> Unit,
    onFlushQueuedEmails: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, modifier = Modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the total size of the notifications list, not the unread count.
            Text(
                text = "AUTO EMAIL DELIVERY LOG (${notifications.size})",
                color = slateMuted,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            // Hidden when unreadCount is zero or negative, so the mark-read action appears
            // only when something is unread.
            if (unreadCount > 0) {
                TextButton(
                    onClick = onMarkAllRead,
                    modifier = Modifier.testTag("mark_all_emails_read_button")
                ) {
                    Text(
                        text = "Mark All Read",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // ---------- Queued Deliveries Actions ----------
        if (queuedCount > 0) {
            // Shown only for a positive queuedCount, and the label interpolates it, e.g. 3
            // gives "Send 3 Queued Email(s) Now"; the testTag lets UI tests find this
            // button.
            OutlinedButton(
                onClick = onFlushQueuedEmails,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("flush_queued_emails_button"),
                border = BorderStroke(1.dp, truckOrange),
                shape = RoundedCornerShape(12.dp),
                content = {
                    Icon(
                        imageVector = Icons.Filled.Send,
                        contentDescription = "Send Queued Emails Now",
                        modifier = Modifier.size(16.dp),
                        tint = truckOrange
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Text(
                        text = "Send $queuedCount Queued Email(s) Now",
                        color = truckOrange,
                        fontWeight = FontWeight.Bold
                    )
                }
            )
        }
    }
}

// Header item of the email notifications list:
// a row with a back button, the title and subtitle, and a status pill.
@Composable
fun LazyItemScope.EmailNotificationsHeader(
    unreadCount: Int,
    onBack: () -> Unit,
    enabled: MutableState<Boolean>
) {
            // ── Top Header Bar ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("email_center_back_button")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Go Back",
                            tint = DeepSlate
                        )
                    }
                    Column {
                        Text(
                            text = "Auto Email Notifications",
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                            color = DeepSlate
                        )
                        Text(
                            text = "Automatic transactional & app launch emails",
                            style = MaterialTheme.typography.bodySmall,
                            color = SlateMuted
                        )
                    }
                }

                // Live Status / Pill
                if (unreadCount > 0) {
                    StatusPill(text = "$unreadCount UNREAD", containerColor = TruckPeachContainer, contentColor = TruckOrange)
                } else {
                    StatusPill(
                        text = if (enabled.value) "ACTIVE" else "PAUSED",
                        containerColor = if (enabled.value) VerifiedGreenBg else SoftBlueTint,
                        contentColor = if (enabled.value) VerifiedGreen else SlateMuted
                    )
                }
            }

}

/*
 * Renders the automated email alert settings card: a header with an icon badge, a title and a
 * recipient line, a master on/off switch, and a row of two summary pills. State arrives as
 * MutableState holders, which the code never touches directly. The switch reads through
 * readEnabled and writes through writeEnabled. The event pill reads the selection through
 * readSelectedTypes.
 */
// Builds the notification settings content: a header row with an icon and titles, the master switch,
// and the status pills.
@Composable
private fun NotificationsSettingsContent(
    enabledState: MutableState<Boolean>,
    effectiveRecipient: String,
    notifications: List<*>,
    selectedTypesState: MutableState<Set<String>>
) {
    // The outer column adds 16dp of padding and a 10dp gap between the header row and the pill
    // row.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        ) {
        // SpaceBetween pins the switch to the right edge, and CenterVertically lines it up with
        // the middle of the two-line title block.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            ) {
            // weight(1f) gives this block all the width left after the switch is measured. A long
            // recipient address therefore wraps or ellipsizes instead of pushing the switch off
            // screen, and the 10dp end padding keeps a gap before it.
            Row(
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge is a 40dp square with 12dp corners. Clip comes before background so
                // the orange fill is drawn inside the rounded shape rather than as a square.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(TruckOrange),
                    contentAlignment = Alignment.Center
                ) {
                    // The 22dp icon is centred inside the 40dp badge, and its content description
                    // is the label screen readers announce.
                    Icon(
                        imageVector = Icons.Filled.NotificationsActive,
                        contentDescription = "Auto Email Engine",
                        modifier = Modifier.size(22.dp),
                        tint = PureWhite
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // The title and subtitle stack from the top, left-aligned beside the badge.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Automated Email Delivery",
                        color = PureWhite,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(
                        text = if (effectiveRecipient.isNotBlank()) "Delivering to $effectiveRecipient" else "Add your email address below to receive auto-alerts",
                        color = Color(0xFFCBD5E1),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,

                    )
                }
            }
            // checked is re-read on every recomposition. remember keyed on enabledState keeps the
            // same callback instance across recompositions and rebuilds it only when a different
            // state holder is passed in.
            Switch(
                checked = readEnabled(enabledState),
                onCheckedChange = remember(enabledState) { { isChecked: Boolean ->  writeEnabled(enabledState, isChecked) } },
                modifier = Modifier.testTag("email_master_switch"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = PureWhite,
                    checkedTrackColor = VerifiedGreen
                )
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The numerator is the size of the selected set and the denominator the size of
            // toggleablePreferences, so 3 selected of 5 shows "3/5 EVENTS". The next pill counts
            // every entry in notifications whatever its element type, so an empty list shows "0
            // LOGGED".
            StatusPill(
                text = "${readSelectedTypes(selectedTypesState).size}/${EmailNotificationType.toggleablePreferences.size} EVENTS",
                containerColor = Color(0xFF1E293B),
                contentColor = Color(0xFF93C5FD)
            )

            // Show total logs
            StatusPill(
                text = "${notifications.size} LOGGED",
                containerColor = Color(0xFF1E293B),
                contentColor = Color(0xFF86EFAC)
            )
        }
    }
}

// Draft state accessors shared by the settings card and the form.
private fun readEnabled(enabledState: MutableState<Boolean>): Boolean = enabledState.value

private fun writeEnabled(enabledState: MutableState<Boolean>, value: Boolean) {
    enabledState.value = value
}

private fun readSelectedTypes(selectedTypesState: MutableState<Set<String>>): Set<String> = selectedTypesState.value

private fun selectedEventTypes(selectedTypes: MutableState<Set<String>>): Set<String> = selectedTypes.value

private fun readEmailInput(notificationEmailInput: MutableState<String>): String = notificationEmailInput.value

private fun writeEmailInput(notificationEmailInput: MutableState<String>, s: String) {
    notificationEmailInput.value = s
}

// A row tap flips the state it was drawn with.
private fun toggleEventType(isChecked: Boolean, eventType: EmailNotificationType, selectedTypes: MutableState<Set<String>>) {
    onEventTypeChecked(eventType, selectedTypes, !isChecked)
}

// Set plus and minus build a new set, so assigning it triggers recomposition.
private fun onEventTypeChecked(eventType: EmailNotificationType, selectedTypes: MutableState<Set<String>>, checked: Boolean) {
    selectedTypes.value = if (checked) selectedTypes.value + eventType.apiValue else selectedTypes.value - eventType.apiValue
}

private fun saveSettings(
    onSaveSettings: (String, Boolean, Set<String>) -> Unit,
    cleanedEmail: String,
    enabled: MutableState<Boolean>,
    selectedTypes: MutableState<Set<String>>
) {
    onSaveSettings(cleanedEmail, enabled.value, selectedTypes.value)
}

/*
 * Renders the email notification settings form: a recipient address field, one checkbox row per
 * toggleable event type, and the save and test buttons. All editable state lives in MutableState
 * holders passed in by the caller, and the form reads and writes it only through the helper
 * functions of this file. The caller computes the validation results (isEmailValid,
 * cleanedEmail, effectiveRecipient), which here only drive the error text and whether the buttons
 * are enabled. Saving passes the cleaned address, the enabled flag and the selected event set to
 * onSaveSettings, while the test button calls onSendTestEmail directly.
 */
// The email notifications form. It lays out the recipient
// address field, the event subscription toggles and the save and test buttons.
@Composable
private fun EmailNotificationsForm(
    cleanedEmail: String,
    isEmailValid: Boolean,
    notificationEmailInput: MutableState<String>,
    accountEmail: String,
    enabled: MutableState<Boolean>,
    selectedTypes: MutableState<Set<String>>,
    isSaving: Boolean,
    effectiveRecipient: String,
    onSaveSettings: (email: String, enabled: Boolean, events: Set<String>) -> Unit,
    onSendTestEmail: () -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "RECIPIENT EMAIL & EVENT SUBSCRIPTIONS",
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            color = SlateMuted
        )
        OutlinedTextField(
            value = readEmailInput(notificationEmailInput),
            onValueChange = { writeEmailInput(notificationEmailInput, it.trim().take(120)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("notification_email_input"),
            singleLine = true,
            label = { Text(text = "Notification email address") },
            placeholder = { Text(text = accountEmail.ifBlank { "dispatch@company.com" }) },
            leadingIcon = { Icon(imageVector = Icons.Filled.Email, contentDescription = null) },
            supportingText = {
                Text(
                    text = when {
                        // The invalid-address message takes priority over the other hints. When
                        // the account email is blank, the hint says an address is required and the
                        // placeholder falls back to a sample address instead of the account email.
                        !isEmailValid -> "Enter a valid email address (e.g. name@company.com)"
                        accountEmail.isNotBlank() -> "Leave blank to default to your Google account ($accountEmail)"
                        else -> "Required to deliver automated emails to your inbox"
                    }
                )
            },
            isError = !isEmailValid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(12.dp)
        )
        // The divider separates the address field from the event toggles below it.
        HorizontalDivider(color = SlateBorder.copy(alpha = 0.7f))
        // A row is checked when selectedTypes contains the type's apiValue string, so the set
        // holds API values rather than the enum entries themselves. isChecked is worked out again
        // on each recomposition, from selectedEventTypes.
        EmailNotificationType.toggleablePreferences.forEach { type ->
            val isChecked = selectedEventTypes(selectedTypes).contains(type.apiValue)
            // Tapping anywhere on the row sends the checked state seen at this composition to
            // toggleEventType. The checkbox's own callback instead sends the new value to
            // onEventTypeChecked, so both paths edit selectedTypes. The test tag uses the
            // lowercased apiValue.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { toggleEventType(isChecked, type, selectedTypes) }
                    .padding(vertical = 4.dp)
                    .testTag("email_event_${type.apiValue.lowercase()}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange receives the value the box is changing to, not its current
                // state.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { checked ->
                        onEventTypeChecked(type, selectedTypes, checked)
                    },
                    colors = CheckboxDefaults.colors(checkedColor = TruckOrange, checkmarkColor = PureWhite)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // weight(1f) lets the label and description take the width left after the checkbox
                // and spacer, so long descriptions wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = type.label,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = DeepSlate
                    )
                    Text(
                        text = type.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = SlateMuted
                    )
                }
            }
        }
        // The weights 1.2 and 0.95 split the width left after the 10dp gap about 56% to 44%
        // between Save and Send Test, since 1.2 / 2.15 ≈ 0.56.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Save is disabled while a save is running or while the address is invalid. It passes
            // cleanedEmail, not the raw text field value, along with the current enabled and
            // selectedTypes holders.
            Button(
                onClick = {
                    saveSettings(onSaveSettings, cleanedEmail, enabled, selectedTypes)
                },
                enabled = !isSaving && isEmailValid,
                colors = ButtonDefaults.buttonColors(containerColor = TruckOrange),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .weight(1.2f)
                    .height(48.dp)
                    .testTag("save_email_prefs_button")
            ) {
                // While saving, a small spinner replaces the icon and label. The fixed 48dp height
                // keeps the button the same size in both states.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = PureWhite,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Save Preferences",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Send Test needs only a non-blank effectiveRecipient and no save in progress. It does
            // not check isEmailValid and does not wait for the preferences to be saved, so a test
            // can run against settings that have not been stored yet.
            OutlinedButton(
                onClick = onSendTestEmail,
                enabled = !isSaving && effectiveRecipient.isNotBlank(),
                border = BorderStroke(1.dp, DeepSlate.copy(alpha = 0.35f)),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .weight(0.95f)
                    .height(48.dp)
                    .testTag("send_test_email_button")
            ) {
                Icon(
                    imageVector = Icons.Outlined.Send,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                // The spacer keeps the same 6dp gap between icon and label as the Save button.
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Send Test",
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/*
 * Renders one entry of an email delivery log as a tappable card whose look depends on whether the
 * entry has been read. The card works out the event label and a formatted timestamp from the
 * record, caching both with remember keyed on their source fields. It lays out a header with the
 * event label and a status badge, then the recipient address, subject and message, the time, and
 * optional error and read-prompt lines. Tapping anywhere calls the caller's onMarkRead, and the
 * card keeps no read state of its own.
 */
private val EmailCardStroke = 1.dp

// The log card reads the record's fields under these names.
private val EmailNotificationRecord.message: String get() = bodyPreview
private val EmailNotificationRecord.errorMessage: String get() = deliveryError
private val EmailNotificationType.emailLabel: String get() = label
private fun emailRecipientEmail(record: EmailNotificationRecord): String = record.recipientEmail

/**
 * Every difference between the read and unread look comes from record.read, so after onMarkRead
 * the caller must recompose with an updated record for the tint, dot and prompt to go away.
 */
@Composable
private fun EmailDeliveryLogCard(
    record: EmailNotificationRecord,
    onMarkRead: () -> Unit
) {
    // Keyed on eventType so the lookup runs again only when the event type string changes, not on
    // every recomposition; eventMeta supplies both the header label and the subject fallback.
    val eventMeta = remember(record.eventType) {
        EmailNotificationType.fromApi(record.eventType)
    }
    // Keyed on createdAt, so the SimpleDateFormat built inside the block is created only when the
    // timestamp changes, and each card uses its own formatter instance.
    val formattedTime = remember(record.createdAt) {
        // A null createdAt shows "Just now" instead of a time; Locale.ENGLISH keeps month
        // abbreviations and the AM/PM marker in English whatever the device locale is.
        record.createdAt?.toDate()?.let { date ->
            SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(date)
        } ?: "Just now"
    }
    // Background and foreground colours of the delivery status badge
    val (statusBg, statusFg) = when (record.deliveryStatus.uppercase()) {
        "SENT" -> verifiedGreenBg to verifiedGreen
        "FAILED" -> alertRedBg to alertRed
        "SKIPPED" -> softBlueTint to slateMuted
        else -> verifiedAmberBg to verifiedAmberText
    }

    // Unread cards get a translucent blue fill and an orange outline, while read cards are white
    // with a slate border; clip uses the same 14dp shape so the click ripple stays inside the
    // rounded corners, and the test tag includes the record id so each card can be found on its
    // own.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (!record.read) softBlueTint.copy(alpha = 0.65f) else pureWhite,
        border = BorderStroke(
            EmailCardStroke,
            if (!record.read) truckOrange.copy(alpha = 0.45f) else slateBorder
        ),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onMarkRead)
            .testTag("email_log_card_${record.id}")
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // SpaceBetween pushes the status badge to the right edge of the header.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the width the badge leaves over, so a long label
                // wraps to two lines and ellipsizes rather than pushing the badge off the card.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The orange dot is drawn only for unread records, alongside the tinted
                    // background.
                    if (!record.read) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(truckOrange, androidx.compose.foundation.shape.CircleShape)
                        )
                    }
                    Text(
                        text = eventMeta.emailLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = midnightNavy,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = statusBg
                ) {
                    // The badge shows deliveryStatus exactly as stored, while its colours come
                    // from an uppercase match, so "Failed" and "FAILED" both turn red but read
                    // differently; any unmatched value, blank included, falls through to amber.
                    Text(
                        text = record.deliveryStatus,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusFg,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Kept to one ellipsized line so a long address cannot make the card taller.
            Text(
                text = emailRecipientEmail(record),
                style = MaterialTheme.typography.labelSmall,
                color = truckOrange,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A subject that is empty or only whitespace falls back to the event label.
            Text(
                text = record.subject.ifBlank { eventMeta.emailLabel },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = midnightNavy,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A blank message is left out rather than taking up an empty slot in the spaced
            // column; longer ones are cut off at three lines.
            if (record.message.isNotBlank()) {
                Text(
                    text = record.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = slateMuted,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The mail icon is decorative, so it has no content description; only the time
                // text carries meaning.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Email,
                        contentDescription = null,
                        tint = slateMuted,
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = formattedTime,
                        style = MaterialTheme.typography.labelSmall,
                        color = slateMuted
                    )
                }
            }

            // Shown only when errorMessage is not blank, prefixed with "Error: " and capped at two
            // lines.
            if (record.errorMessage.isNotBlank()) {
                Text(
                    text = "Error: ${record.errorMessage}",
                    style = MaterialTheme.typography.labelSmall,
                    color = alertRed,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // This prompt appears only while the record is unread, since tapping anywhere on the
            // card is what triggers onMarkRead.
            if (!record.read) {
                Text(
                    text = "Tap to mark as read",
                    style = MaterialTheme.typography.labelSmall,
                    color = truckOrange,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/*
 * Renders one email notification delivery record as a compact card: a header with read state,
 * event type and delivery status, then the subject, body preview, an optional delivery error note
 * and a footer with recipient and time. The caller supplies the status pill colours, the event
 * metadata and an already formatted timestamp, so this card chooses no colours by status and
 * formats no dates. The record's read flag drives several visuals together: the unread dot, the
 * icon and its tint, and the subject's font weight.
 */
// Draws a single delivery log card: status pills, subject, body preview,
// optional delivery note and the recipient line with its timestamp.
@Composable
private fun EmailDeliveryLogCard(
    record: EmailNotificationRecord,
    statusBg: Color,
    statusFg: Color,
    eventMeta: EmailNotificationType,
    formattedTime: String
) {
    // The 14dp padding frames the card content, and spacedBy(6dp) puts a gap between children, so
    // the optional delivery note adds one more gap only when it is shown.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Top row: read indicator + event type chip + status pill
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left group has weight 1f, so it takes the leftover width while the status pill
            // on the right keeps its natural size. The spacer that follows keeps at least 6dp
            // between them.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only unread records get the 8dp orange dot. For read records it is left out
                // rather than hidden, so the icon moves left instead of leaving an empty slot.
                if (!record.read) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(truckOrange)
                    )
                }
                // Read records show MarkEmailRead tinted slateMuted, and unread ones show
                // MarkEmailUnread tinted truckOrange. A null contentDescription keeps the icon out
                // of accessibility readouts.
                Icon(
                    if (record.read) Icons.Filled.MarkEmailRead else Icons.Filled.MarkEmailUnread,
                    contentDescription = null,
                    tint = if (record.read) slateMuted else truckOrange,
                    modifier = Modifier.size(16.dp)
                )
                // The event label is upper-cased, e.g. "Shipment delayed" becomes "SHIPMENT
                // DELAYED". It always uses the fixed blue tint, whatever the delivery status.
                StatusPill(
                    text = eventMeta.label.uppercase(),
                    containerColor = softBlueTint,
                    contentColor = softBlueText
                )
            }
            Spacer(Modifier.width(6.dp))
            // The status text is deliveryStatus upper-cased, with colours passed in by the caller,
            // so the mapping from status to colour lives outside this card.
            StatusPill(
                text = record.deliveryStatus.uppercase(),
                containerColor = statusBg,
                contentColor = statusFg
            )
        }

        // A blank or whitespace-only subject falls back to the event label. The weight is Bold
        // while unread and SemiBold once read, matching the header indicator.
        Text(
            text = record.subject.ifBlank { eventMeta.label },
            style = MaterialTheme.typography.titleSmall.copy(
                fontWeight = if (record.read) FontWeight.SemiBold else FontWeight.Bold
            ),
            color = deepSlate
        )

        // The preview has no line limit, so a long body preview makes the card taller.
        Text(
            text = record.bodyPreview,
            style = MaterialTheme.typography.bodySmall,
            color = slateBody
        )

        // The note appears only when deliveryError has non-whitespace characters. An empty or
        // blank error hides the whole red block.
        if (record.deliveryError.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = alertRedBg,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    text = "Delivery note: ${record.deliveryError}",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = alertRed,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // In the footer, the recipient text has weight 1f and is clipped to one ellipsized line. A
        // long address is therefore truncated, while the timestamp on the right stays fully
        // visible after an 8dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "To: ${record.recipientEmail}",
                fontFamily = jetBrainsMonoFamily,
                fontSize = 10.5.sp,
                color = slateMuted,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(8.dp))
            // The time is shown exactly as the caller formatted it.
            Text(
                text = formattedTime,
                fontFamily = jetBrainsMonoFamily,
                fontSize = 10.5.sp,
                color = slateMuted
            )
        }
    }
}
