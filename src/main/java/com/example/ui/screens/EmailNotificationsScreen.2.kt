/*
 * Renders the email notification settings form: a recipient address field, one checkbox row per
 * toggleable event type, and the save and test buttons. All editable state lives in MutableState
 * holders passed in by the caller, and the form reads and writes it only through the helper
 * functions of the same class. The caller computes the validation results (isEmailValid,
 * cleanedEmail, effectiveRecipient), which here only drive the error text and whether the buttons
 * are enabled. Saving passes the cleaned address, the enabled flag and the selected event set to
 * onSaveSettings, while the test button calls onSendTestEmail directly.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.EmailNotificationType
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.TruckOrange

// This file holds one part of the email notifications form. It lays out the recipient
// address field, the event subscription toggles and the save and test buttons.
// Members used here but declared in other parts of the class:
//   private fun readEmailInput(notificationEmailInput: MutableState<String>): String
//   private fun writeEmailInput(notificationEmailInput: MutableState<String>, s: String)
//   private fun selectedEventTypes(selectedTypes: MutableState<Set<String>>): Set<String>
//   private fun toggleEventType(isChecked: Boolean, eventType: EmailNotificationType, selectedTypes: MutableState<Set<String>>)
//   private fun onEventTypeChecked(eventType: EmailNotificationType, selectedTypes: MutableState<Set<String>>, checked: Boolean)
//   private fun saveSettings(onSaveSettings: (String, Boolean, Set<String>) -> Unit, cleanedEmail: String, enabled: MutableState<Boolean>, selectedTypes: MutableState<Set<String>>)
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
