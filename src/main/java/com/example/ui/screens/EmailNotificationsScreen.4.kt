/*
 * Renders one entry of an email delivery log as a tappable card whose look depends on whether the
 * entry has been read. The card works out the event label and a formatted timestamp from the
 * record, caching both with remember keyed on their source fields. It lays out a header with the
 * event label and a status badge, then recipient details, subject and message, a role tag with the
 * time, and optional error and read-prompt lines. Tapping anywhere calls the caller's onMarkRead,
 * and the card keeps no read state of its own.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EmailNotificationRecord
import com.example.data.EmailNotificationType
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.midnightNavy
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.verifiedAmberBg
import com.example.ui.theme.verifiedAmberText
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Border width used for both the read and the unread outline; only the border colour changes with
 * read state.
 */
private val EmailCardStroke = 1.dp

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

            Text(
                text = record.recipientName,
                style = MaterialTheme.typography.bodySmall,
                color = slateMuted
            )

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
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // roleEmailColor is called twice with the same role, once for the text and once at
                // 12% alpha for the pill behind it, so both use the same hue.
                Text(
                    text = roleEmailLabel(record.recipientRole).uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 9.sp,
                    color = roleEmailColor(record.recipientRole),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(
                            color = roleEmailColor(record.recipientRole).copy(alpha = 0.12f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                )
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
