/*
 * Renders the automated email alert settings card: a header with an icon badge, a title and a
 * recipient line, a master on/off switch, and a row of two summary pills. State arrives as
 * MutableState holders, which the code never touches directly. The switch reads through
 * readEnabled and writes through writeEnabled. The event pill reads the selection through
 * readSelectedTypes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.EmailNotificationType
import com.example.ui.components.StatusPill
import com.example.ui.theme.PureWhite
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedGreen

// Builds the notification settings content: a header row with an icon and titles, the master switch,
// and the status pills. It uses these members, which are declared elsewhere in this file:
// private fun readEnabled(enabledState: MutableState<Boolean>): Boolean
// private fun writeEnabled(enabledState: MutableState<Boolean>, value: Boolean)
// private fun readSelectedTypes(selectedTypesState: MutableState<Set<String>>): Set<String>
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
                bgColor = Color(0xFF1E293B),
                textColor = Color(0xFF93C5FD)
            )

            // Show total logs
            StatusPill(
                text = "${notifications.size} LOGGED",
                bgColor = Color(0xFF1E293B),
                textColor = Color(0xFF86EFAC)
            )
        }
    }
}
