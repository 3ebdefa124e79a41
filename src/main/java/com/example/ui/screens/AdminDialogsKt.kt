/*
 * Renders the form for adding a managed user. Every input is a MutableState owned by the caller,
 * which reads the values back and drives the saving and error states. While isSaving is true, all
 * text fields and role chips are disabled. Typing in the name or email field clears errorText. The
 * balance fields store only digit strings, and the caller has to parse them.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.PortalRole
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import java.util.Locale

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
