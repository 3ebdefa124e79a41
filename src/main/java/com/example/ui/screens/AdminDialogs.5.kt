/*
 * Renders a role picker for one user record: a wrapping row of chips, one per PortalRole, and a
 * help text for the chosen role. Three remembered states drive it. selectedRole moves with chip
 * taps, feedbackMessage is cleared on each tap, and isSaving locks every chip. When the record
 * being edited has the same email as the signed-in user, only the ADMIN chip stays tappable and an
 * extra note explains how to preview other roles.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.PortalRole
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManageUserSheet(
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
