/*
 * Draws the dialog shown when an account's KYC status blocks an action, plus a card listing
 * account limits that the dialog embeds and that can also be used on its own. The dialog reads a
 * KycRestrictionNotice for its title, badge, message and status, and that status picks the
 * colours, the extra pending-review note and the confirm label. KycLimitsComparisonCard reads only
 * a KycStatus and pulls its rows from KycAccessPolicy.comparisonRows(). Neither composable holds
 * state: the caller decides when the dialog shows and reacts through onVerifyKycNow and onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.KycAccessPolicy
import com.example.data.KycRestrictionNotice
import com.example.data.KycStatus
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import com.example.ui.theme.verifiedAmberBg
import com.example.ui.theme.verifiedAmberText
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg

/**
 * Modal dialog explaining a KYC restriction and offering to open verification.
 */
@Composable
fun KycRestrictionDialog(
    notice: KycRestrictionNotice,
    onVerifyKycNow: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only FLAGGED_FRAUD switches to the red palette; every other status, including
    // PENDING_REVIEW, gets orange. The accent tints the title icon, the status pill and the
    // confirm button, and badgeBg fills the icon tile and the pill.
    val isFraudHold = notice.kycStatus == KycStatus.FLAGGED_FRAUD
    val accent = if (isFraudHold) alertRed else truckOrange
    val badgeBg = if (isFraudHold) alertRedBg else truckPeachContainer

    // Tapping outside, pressing back, the close icon and "Not Now" all call onDismiss. The confirm
    // button calls onDismiss and then onVerifyKycNow, so the caller hears the dialog closing
    // before it is asked to open verification.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = pureWhite,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the icon and title all the width the close button does not
                // need, which keeps the close button pinned to the end even with a long title.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(badgeBg),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has a null contentDescription because the title text beside it
                        // carries the meaning. Fraud holds show GppBad and other restrictions show
                        // Lock.
                        Icon(
                            if (isFraudHold) Icons.Default.GppBad else Icons.Default.Lock,
                            contentDescription = null,
                            tint = accent,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        notice.title,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = deepSlate,
                    )
                }
                // The test tag lets UI tests find this close control apart from the "Not Now"
                // button, which calls the same onDismiss.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("kyc_restriction_close"),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = slateMuted)
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                // The column this sits in scrolls vertically, so the badge, message, note and
                // limits card stay reachable when together they are taller than the dialog.
                StatusPill(notice.limitBadge, badgeBg, accent)
                Text(
                    notice.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = deepSlate,
                )
                // The note appears only while documents await review; all other statuses skip it.
                if (notice.kycStatus == KycStatus.PENDING_REVIEW) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = verifiedAmberBg,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.HourglassEmpty,
                                contentDescription = null,
                                tint = verifiedAmberText,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Your documents were received. Live operations unlock automatically after Admin approval.",
                                style = MaterialTheme.typography.bodySmall,
                                color = verifiedAmberText,
                            )
                        }
                    }
                }
                // compact = true limits the card to its first six rows and drops its fraud-hold
                // footnote, keeping the dialog short.
                KycLimitsComparisonCard(notice.kycStatus, compact = true)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onDismiss()
                    onVerifyKycNow()
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                modifier = Modifier.testTag("kyc_restriction_verify_now"),
            ) {
                Icon(Icons.Default.VerifiedUser, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The label follows the status. PENDING_REVIEW gives "View KYC Status",
                // FLAGGED_FRAUD gives "View Compliance Hold", and every other value, VERIFIED
                // included, gives "Complete KYC Now". The click action is the same in every case.
                Text(
                    when (notice.kycStatus) {
                        KycStatus.PENDING_REVIEW -> "View KYC Status"
                        KycStatus.FLAGGED_FRAUD -> "View Compliance Hold"
                        else -> "Complete KYC Now"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("kyc_restriction_dismiss")) {
                // Muted text on a TextButton keeps dismissal visually weaker than the coloured
                // confirm action.
                Text("Not Now", color = slateMuted)
            }
        },
    )
}

/**
 * Reusable card comparing account limits without and with KYC verification.
 */
@Composable
fun KycLimitsComparisonCard(
    kycStatus: KycStatus,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Only VERIFIED counts as unlocked. PENDING_REVIEW and FLAGGED_FRAUD both get the restricted
    // title, the amber pill and the grey border.
    val isVerified = kycStatus == KycStatus.VERIFIED
    // take(6) returns the whole list when it has six or fewer rows. With nine policy rows, compact
    // mode shows the first six in policy order, so the policy's ordering decides which rows
    // survive.
    val rows = KycAccessPolicy.comparisonRows().let { if (compact) it.take(6) else it }

    // A verified account gets a green border at 40% alpha, and any other status gets the plain
    // slate border.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = pureWhite,
        border = BorderStroke(
            1.dp,
            if (isVerified) verifiedGreen.copy(alpha = 0.4f) else slateBorder,
        ),
        modifier = modifier
            .fillMaxWidth()
            .testTag("kyc_limits_comparison_card"),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    if (isVerified) "Verified Account Limits (Unlocked)" else "Non-KYC Account Limitations",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    color = deepSlate,
                )
                // The arguments are the text, then the background, then the content colour: green
                // on green for verified, amber text on amber for everything else.
                StatusPill(
                    if (isVerified) "FULL ACCESS" else "RESTRICTED",
                    if (isVerified) verifiedGreenBg else verifiedAmberBg,
                    if (isVerified) verifiedGreen else verifiedAmberText,
                )
            }

            // The header uses the same weights as the data rows (1.35, 0.9, 0.95, total 3.2), so
            // Feature takes about 42% of the width and Status and Limit about 28% and 30%, keeping
            // headings above their columns.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = softBlueTint,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Feature", modifier = Modifier.weight(1.35f), style = MaterialTheme.typography.labelSmall, color = slateMuted, fontWeight = FontWeight.Bold)
                    Text("Status", modifier = Modifier.weight(0.9f), style = MaterialTheme.typography.labelSmall, color = slateMuted, fontWeight = FontWeight.Bold)
                    Text("Limit", modifier = Modifier.weight(0.95f), style = MaterialTheme.typography.labelSmall, color = slateMuted, fontWeight = FontWeight.Bold)
                }
            }

            // Each row is destructured into three values, so the row type must provide component1
            // to component3. Status is compared as a String below, and feature and limit go
            // straight into Text.
            rows.forEachIndexed { i, (feature, status, limit) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        feature,
                        modifier = Modifier.weight(1.35f),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        color = deepSlate,
                    )
                    // Only a status equal to "Blocked", ignoring case, turns red. "BLOCKED" is
                    // red, while "Limited" or any other text is amber.
                    Text(
                        status,
                        modifier = Modifier.weight(0.9f),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        color = if (status.equals("Blocked", ignoreCase = true)) alertRed else verifiedAmberText,
                    )
                    // Limits are always green, whatever the status column says.
                    Text(
                        limit,
                        modifier = Modifier.weight(0.95f),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        color = verifiedGreen,
                    )
                }
                // Dividers go only between rows, so six rows get five dividers and one row gets
                // none. An empty list draws no rows and no dividers, leaving only the header.
                if (i < rows.lastIndex) {
                    HorizontalDivider(color = slateBorder.copy(alpha = 0.7f), thickness = 0.6.dp)
                }
            }

            // The footnote shows only on the full card for an unverified account. Its text about
            // fraud holds is the same for every unverified status.
            if (!isVerified && !compact) {
                // The extra 2.dp adds to the column's 8.dp spacing to set the footnote slightly
                // apart from the last row.
                Spacer(Modifier.height(2.dp))
                Text(
                    "Accounts flagged for fraud hold have all transactions temporarily frozen until Admin compliance clearance.",
                    style = MaterialTheme.typography.labelSmall,
                    color = slateMuted,
                )
            }
        }
    }
}
