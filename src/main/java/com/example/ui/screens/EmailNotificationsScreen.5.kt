/*
 * Renders one email notification delivery record as a compact card: a header with read state,
 * event type and delivery status, then the subject, body preview, an optional delivery error note
 * and a footer with recipient and time. The caller supplies the status pill colours, the event
 * metadata and an already formatted timestamp, so this card chooses no colours by status and
 * formats no dates. The record's read flag drives several visuals together: the unread dot, the
 * icon and its tint, and the subject's font weight.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EmailNotificationRecord
import com.example.data.EmailNotificationType
import com.example.ui.components.StatusPill
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.jetBrainsMonoFamily
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueText
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange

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
                    background = softBlueTint,
                    contentColor = softBlueText
                )
            }
            Spacer(Modifier.width(6.dp))
            // The status text is deliveryStatus upper-cased, with colours passed in by the caller,
            // so the mapping from status to colour lives outside this card.
            StatusPill(
                text = record.deliveryStatus.uppercase(),
                background = statusBg,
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
