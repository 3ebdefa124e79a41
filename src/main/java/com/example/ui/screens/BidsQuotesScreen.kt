/*
 * Bids and quotes for the shipper's bookings: pick a trip, read its carrier bids in a BidSort
 * order, send a counter offer to one bid or broadcast one to every open bid, and accept a bid,
 * which locks the fare plus the shipper's platform fee in escrow and assigns the carrier.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.CarrierBid
import com.example.data.PlatformFeeCalculator
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

/** The fare a bid stands at: the shipper's counter once sent, else the carrier's quote. */
private fun agreedFare(bid: CarrierBid) = if (bid.counterFare > 0) bid.counterFare else bid.quotedFare

/**
 * Both OPEN and COUNTERED bids can still be countered or accepted. Any other status, ACCEPTED
 * included, leaves the card read-only and keeps the bid out of the open count and the broadcast.
 */
private fun isOpen(bid: CarrierBid) = bid.status == "OPEN" || bid.status == "COUNTERED"

/** Hours named in the delivery line ("ETA 11 hrs"); a bid that names none sorts last under FASTEST. */
private fun deliveryHours(bid: CarrierBid): Double =
    Regex("(\\d+(?:\\.\\d+)?)\\s*(?:h|hr|hrs|hours)\\b", RegexOption.IGNORE_CASE)
        .find(bid.deliveryInfo)?.groupValues?.get(1)?.toDoubleOrNull() ?: Double.MAX_VALUE

/**
 * Each branch returns a new list, and sortedBy and sortedByDescending are stable, so bids with
 * equal keys keep the order they had in bids.
 */
private fun sortBids(bids: List<CarrierBid>, sort: BidSort): List<CarrierBid> = when (sort) {
    // Sorts by agreedFare, so a bid quoted at 50,000 and countered at 45,000 sorts as 45,000.
    BidSort.LOWEST_FARE -> bids.sortedBy { agreedFare(it) }
    // Highest rating first; ties keep their incoming order.
    BidSort.TOP_RATED -> bids.sortedByDescending { it.rating }
    // "ETA 11 hrs" gives 11.0 and sorts ahead of "ETA 14.5 hours" at 14.5. A line naming no hours
    // gets Double.MAX_VALUE and falls to the end.
    BidSort.FASTEST -> bids.sortedBy { deliveryHours(it) }
}

/** A positive whole-rupee amount from the field, or null. */
private fun parseAmount(text: String): Long? = text.trim().replace(",", "").toLongOrNull()?.takeIf { it > 0 }

/**
 * onCounterOffer gets the bid id and amount (TruckwalaViewModel.submitCounterOffer);
 * onBulkCounterOffer the open bid ids of the trip and one amount (sendBulkCounterOffer).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BidsQuotesScreen(
    activeTrip: TripRecord?,
    trips: List<TripRecord>,
    bids: List<CarrierBid>,
    systemConfig: SystemConfig,
    onSelectTrip: (TripRecord) -> Unit,
    onCounterOffer: (String, Long) -> Unit,
    onBulkCounterOffer: (List<String>, Long) -> Unit,
    onAcceptBid: (CarrierBid) -> Unit,
) {
    // Starts on LOWEST_FARE. Changing it re-sorts tripBids on the next recomposition.
    var sort by remember { mutableStateOf(BidSort.LOWEST_FARE) }
    // Id of the one bid whose inline counter field is shown, or null for none, so at most one card
    // shows a counter field at a time.
    var counterBidId by remember { mutableStateOf<String?>(null) }
    // Text of that inline field. Each press of a card's Counter button clears it, so a value typed
    // for one bid does not carry over to another.
    var counterText by remember { mutableStateOf("") }
    // Text of the broadcast field. It is cleared only after a valid amount has been handed to
    // onBulkCounterOffer.
    var bulkText by remember { mutableStateOf("") }
    // One message shared by both amount fields. A bad amount sets it; typing in either field or
    // pressing Counter clears it.
    var amountError by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the incoming bids: first filtered to the active
    // trip's tripCode, then sorted. The cards, the open count and the broadcast targets therefore
    // all follow the same order.
    val tripBids = sortBids(bids.filter { it.tripCode == activeTrip?.tripCode }, sort)
    // Ids of this trip's OPEN and COUNTERED bids, in sorted order. This one list feeds the header
    // count, the test that shows the broadcast bar, and the ids sent by Broadcast.
    val openIds = tripBids.filter(::isOpen).map { it.id }

    // verticalScroll comes before padding, so the 16 dp padding scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Bids & Quotes", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text("Compare carriers, counter and confirm", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The count is shown even when the empty state below ends the column early.
            StatusPill("${openIds.size} OPEN", TruckPeachContainer, TruckOrange)
        }

        // Either condition ends the column here. Because activeTrip is a parameter, Kotlin
        // smart-casts it to non-null for everything below.
        if (trips.isEmpty() || activeTrip == null) {
            Text("No bookings yet. Book a truck to receive carrier quotes.", color = SlateBody, style = MaterialTheme.typography.bodyMedium)
            // Returns from the Column content lambda only, not from BidsQuotesScreen, so the
            // header row above stays on screen.
            return@Column
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per trip. The chip whose tripCode equals activeTrip's is marked selected.
            // Tapping a chip hands that trip to onSelectTrip instead of changing local state.
            trips.forEach { t -> PortalChip(t.tripCode, t.tripCode == activeTrip.tripCode) { onSelectTrip(t) } }
        }
        Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(activeTrip.tripCode, modifier = Modifier.weight(1f), color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                    // Underscores in the status become spaces for display; for example, IN_TRANSIT
                    // shows as IN TRANSIT.
                    StatusPill(activeTrip.status.replace('_', ' '), SoftBlueTint, SoftBlueText)
                }
                Text("${activeTrip.origin} → ${activeTrip.destination}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                // totalFare is the fare posted with the booking, shown so it can be set against
                // the bids below.
                Text(
                    "${activeTrip.vehicleType} · ${activeTrip.goodsCategory} · Posted ₹${formatInr(activeTrip.totalFare)}",
                    color = SlateMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips appear in BidSort.entries declaration order. Tapping one changes only the
            // local sort state.
            BidSort.entries.forEach { s -> PortalChip(s.label, s == sort) { sort = s } }
        }

        // The broadcast bar appears only while the active trip has at least one OPEN or COUNTERED
        // bid.
        if (openIds.isNotEmpty()) {
            Surface(shape = RoundedCornerShape(14.dp), color = TruckPeachContainer) {
                Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Editing this field clears amountError, even when the message came from an
                    // inline counter field.
                    OutlinedTextField(
                        value = bulkText,
                        onValueChange = { bulkText = it; amountError = null },
                        modifier = Modifier.weight(1f).testTag("bulk_counter_field"),
                        label = { Text("Counter all ${openIds.size} open bids (₹)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // parseAmount trims the text and strips commas, then rejects non-numeric, zero
                    // and negative values. So "45,000" sends 45000, while "0", "-5" or "abc" give
                    // null.
                    Button(
                        onClick = {
                            val amount = parseAmount(bulkText)
                            if (amount == null) {
                                // The typed text is kept so it can be corrected. The message
                                // appears under the broadcast bar.
                                amountError = "Enter a valid counter amount in ₹."
                            } else {
                                // openIds is the list captured in this composition, so every bid
                                // open at that moment gets the same amount.
                                onBulkCounterOffer(openIds, amount)
                                // The field is cleared only on this success path.
                                bulkText = ""
                            }
                        },
                        modifier = Modifier.padding(start = 8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
                    ) { Text("Broadcast") }
                }
            }
        }
        // Shared error line for both amount fields. It sits under the broadcast bar, not beside
        // the inline field that may have raised it.
        amountError?.let { Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall) }

        // Shown when the active trip has no bids. The sort chips above still render.
        if (tripBids.isEmpty()) {
            Text("Waiting for carrier bids on ${activeTrip.tripCode}.", color = SlateBody, style = MaterialTheme.typography.bodyMedium)
        }
        // Cards follow the chosen sort. For each card, the escrow is recomputed from agreedFare on
        // every recomposition.
        tripBids.forEach { bid ->
            val escrow = PlatformFeeCalculator.calculate(agreedFare(bid), systemConfig).shipperEscrowTotal
            Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(bid.carrierName, modifier = Modifier.testTag("bid_carrier"), color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                            // rating and tripsCompleted are printed as they are, with no unit
                            // text.
                            Text("★ ${bid.rating} · ${bid.tripsCompleted}", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        // ACCEPTED and COUNTERED get their own colours. Any other status, OPEN
                        // included, uses the blue pill with its raw text.
                        when (bid.status) {
                            "ACCEPTED" -> StatusPill("ACCEPTED", VerifiedGreenBg, VerifiedGreen)
                            "COUNTERED" -> StatusPill("COUNTERED", VerifiedAmberBg, VerifiedAmberText)
                            else -> StatusPill(bid.status, SoftBlueTint, SoftBlueText)
                        }
                    }
                    // Blank vehicle or driver values are dropped so no stray separator shows. If
                    // both are blank, the line is skipped.
                    val crew = listOf(bid.vehicleInfo, bid.driverName).filter { it.isNotBlank() }.joinToString(" · ")
                    if (crew.isNotEmpty()) Text(crew, color = SlateBody, style = MaterialTheme.typography.bodySmall)
                    // deliveryInfo is the same text that deliveryHours reads for the FASTEST sort.
                    Text("${bid.pickupInfo} → ${bid.deliveryInfo}", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Quote ₹${formatInr(bid.quotedFare)}",
                            modifier = Modifier.weight(1f),
                            color = DeepSlate,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // A counterFare of zero or less means no counter has been sent; this is
                        // the same test agreedFare uses.
                        if (bid.counterFare > 0) {
                            Text("Your counter ₹${formatInr(bid.counterFare)}", color = VerifiedAmberText, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    // Only OPEN and COUNTERED bids get the Counter and Accept controls. Other bids
                    // show their details only.
                    if (isOpen(bid)) {
                        // The inline field appears only on the card whose id matches counterBidId.
                        if (counterBidId == bid.id) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = counterText,
                                    onValueChange = { counterText = it; amountError = null },
                                    modifier = Modifier.weight(1f).testTag("counter_field"),
                                    label = { Text("Counter offer (₹)") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                )
                                // Uses the same parse rules as the broadcast field.
                                Button(
                                    onClick = {
                                        val amount = parseAmount(counterText)
                                        if (amount == null) {
                                            amountError = "Enter a valid counter amount in ₹."
                                        } else {
                                            // Sends only this bid's id. Closing the field leaves
                                            // counterText as it is; the next Counter press resets
                                            // it.
                                            onCounterOffer(bid.id, amount)
                                            counterBidId = null
                                        }
                                    },
                                    modifier = Modifier.padding(start = 8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
                                ) { Text("Send") }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Works as a toggle. Pressing Counter on the card already showing the
                            // field closes it; pressing it on another card moves the field there.
                            // Either way the text and the error are reset.
                            OutlinedButton(onClick = {
                                counterBidId = if (counterBidId == bid.id) null else bid.id
                                counterText = ""
                                amountError = null
                            }) { Text("Counter", color = DeepSlate) }
                            // Hands the whole bid to onAcceptBid. The label shows the escrow
                            // computed from agreedFare, so a countered bid shows the escrow for
                            // the counter amount, not for the original quote.
                            Button(
                                onClick = { onAcceptBid(bid) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = VerifiedGreen)
                            ) { Text("Accept · ₹${formatInr(escrow)} escrow", fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}
