/*
 * Draws one trip as a read-only admin card and reports the admin's choice through the onOverride
 * callback. The card keeps no state of its own. It redraws only when the caller supplies a new
 * TripRecord, so any status or escrow change made in the callback shows up only after the caller
 * passes the updated trip back in.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.TripRecord
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

// Admin card for one trip: code and status pills, route and fare lines, and buttons
// that either reopen the trip in transit or settle it as delivered with escrow released.
@Composable
private fun AdminTripOverrideCard(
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
