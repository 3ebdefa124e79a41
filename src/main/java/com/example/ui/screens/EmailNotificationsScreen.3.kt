/*
 * Shows an email-notification settings form and a delivery log header inside one scrolling list.
 * All data and actions come from the caller: the screen only holds a local draft of the settings
 * and reports changes through callbacks. On first composition it asks the caller to load settings
 * and clear messages. Once loaded settings arrive, it copies them into the draft. Saving sends the
 * draft back with the email trimmed, while the log section's buttons appear only when there is
 * unread or queued mail.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.EmailNotification
import com.example.data.EmailNotificationSettings
import com.example.data.EmailNotificationType
import com.example.ui.theme.slateMuted
import com.example.ui.theme.truckOrange

/**
 * State is hoisted: counts, loaded settings and the notification list are read-only inputs, and
 * every user action goes out through the matching callback without changing them here.
 */
@Composable
fun EmailNotificationsScreen(
    contentPadding: PaddingValues,
    loadedSettings: EmailNotificationSettings?,
    notifications: List<EmailNotification>,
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
    }
}
