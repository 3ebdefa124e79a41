/*
 * Proof of delivery for one trip: the trip and its verified consignee, the lorry receipt, the
 * consignee's delivery PIN and signature pad, and the submit that settles escrow. The view model
 * checks the PIN; when it accepts, it raises showPayoutSheet and the payout sheet shows the fee
 * breakdown with links to the wallet and the tax invoice. A dock exception (shortage or damage)
 * is raised through a dialog and reported to the user.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.PlatformFeeCalculator
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.ui.MainTab
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

/**
 * onSubmitPod receives the trip and the PIN as typed; the view model decides whether it matches.
 * onShowMessage carries the dock-exception confirmation, which has no backend of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPodScreen(
    trip: TripRecord,
    systemConfig: SystemConfig,
    showPayoutSheet: Boolean,
    onDismissPayout: () -> Unit,
    onSubmitPod: (TripRecord, String) -> Unit,
    onShowTaxInvoice: () -> Unit,
    onShowWalletLedger: () -> Unit,
    onBackToTabs: () -> Unit,
    onSelectTab: (MainTab) -> Unit,
    onShowMessage: (String) -> Unit = {},
) {
    // Keyed on the trip code, so opening a different trip starts with an empty PIN. The PIN stays
    // here until the submit button hands it to onSubmitPod.
    var deliveryPin by remember(trip.tripCode) { mutableStateOf("") }
    // The pad opens with the consignee's captured e-signature; a drag, Clear or Re-sign changes it.
    val useDefaultSignature = remember(trip.tripCode) { mutableStateOf(true) }
    // Holds the points of the stroke being drawn right now. The canvas draws it after the finished
    // strokes, so it appears while the finger moves. Clear and Re-sign both reset it to an empty
    // list.
    val currentStroke = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Finished strokes, each a list of points. A snapshot list is used so that adding or clearing
    // a stroke recomposes the canvas and the caption below it. Keyed on the trip code, so another
    // trip starts with no strokes.
    val userStrokes = remember(trip.tripCode) { mutableStateListOf<List<Offset>>() }
    var showExceptionDialog by remember { mutableStateOf(false) }
    var exceptionNote by remember { mutableStateOf("") }
    // Recomputed on every recomposition. Only the default e-signature flag or at least one
    // finished stroke counts; a stroke still in progress does not. After Clear, with no new
    // stroke, this is false, so submit stays disabled unless escrow is already released.
    val hasSignature = useDefaultSignature.value || userStrokes.isNotEmpty()

    // The whole body scrolls, so the signature pad and the buttons below it stay reachable when
    // the content is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackToTabs, content = podBackIcon)
            Column(modifier = Modifier.weight(1f)) {
                Text("Digital Proof of Delivery", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text(trip.tripCode, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            // A released escrow shows SETTLED whatever the status says. Otherwise the raw status
            // is shown with underscores turned into spaces, for example IN_TRANSIT becomes IN
            // TRANSIT.
            if (trip.escrowReleased) {
                StatusPill(text = "SETTLED", containerColor = VerifiedGreenBg, contentColor = VerifiedGreen)
            } else {
                StatusPill(text = trip.status.replace('_', ' '), containerColor = TruckPeachContainer, contentColor = TruckOrange)
            }
            // Switches tabs through onSelectTab, unlike the back icon, which calls onBackToTabs.
            TextButton(onClick = { onSelectTab(MainTab.LIVE_TRACK) }) {
                Text("Live Track", color = TruckOrange, fontWeight = FontWeight.Bold)
            }
        }

        // Trip and consignee
        Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${trip.origin} → ${trip.destination}", color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                Text(
                    "${trip.vehiclePlate} · ${trip.vehicleType} · Driver ${trip.driverName}",
                    color = SlateBody,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "E-Way Bill ${trip.ewayBillNumber}",
                        modifier = Modifier.weight(1f),
                        color = SlateMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Surface(shape = RoundedCornerShape(10.dp), color = SoftBlueTint, content = qrViewBadge)
                }
                Surface(shape = RoundedCornerShape(10.dp), color = VerifiedGreenBg, content = verifiedConsigneeRow)
            }
        }

        // Lorry receipt scan with its stamp check
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                color = PureWhite,
                border = BorderStroke(1.dp, SlateBorder),
                content = lorryReceiptScan
            )
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(shape = RoundedCornerShape(8.dp), color = SoftBlueTint, content = receiptCameraIcon)
                Surface(shape = RoundedCornerShape(8.dp), color = DeepSlate, content = stampConfirmedBadge)
            }
        }

        // The filter runs before take, so non-digits never use up the six places. Pasting
        // a1b2c3d4e5f6g7 keeps 123456. The field does not check the PIN length; any non-blank
        // value reaches the view model.
        OutlinedTextField(
            value = deliveryPin,
            // Digits only, at most six: the consignee reads the PIN out from the booking alert.
            onValueChange = { input -> deliveryPin = input.filter { it.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth().testTag("pod_pin_field"),
            label = { Text("Consignee Delivery PIN") },
            supportingText = { Text("Ask the consignee for the PIN sent with the booking.") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )

        // Signature pad
        Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "CONSIGNEE SIGNATURE",
                        modifier = Modifier.weight(1f),
                        color = SlateMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Surface(
                        modifier = Modifier.clickable {
                            // Clear empties the drawn strokes and also turns off the default
                            // e-signature. The pad is then blank and hasSignature is false until a
                            // new stroke is finished.
                            userStrokes.clear()
                            currentStroke.value = emptyList()
                            useDefaultSignature.value = false
                        },
                        shape = RoundedCornerShape(8.dp),
                        color = AppCanvasBg,
                        content = clearSignatureLabel
                    )
                    // Re-sign drops what was drawn and puts the consignee's captured e-signature back.
                    Surface(
                        modifier = Modifier.clickable {
                            userStrokes.clear()
                            currentStroke.value = emptyList()
                            useDefaultSignature.value = true
                        },
                        shape = RoundedCornerShape(8.dp),
                        color = TruckPeachContainer,
                        content = resignLabel
                    )
                }
                // The canvas reads useDefaultSignature, userStrokes and currentStroke while
                // drawing, so a change to any of them redraws the pad.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .border(1.dp, SlateBorder, RoundedCornerShape(10.dp))
                        .testTag("pod_signature_pad")
                        .pointerInput(trip.tripCode) {
                            // The gesture handler receives the state holders themselves rather
                            // than their values, so it can write new points and strokes back into
                            // them. Because the pointerInput key is the trip code, the handler
                            // restarts when the trip changes.
                            detectTripPodStrokes(useDefaultSignature, currentStroke, userStrokes)
                        }
                ) {
                    // One ink style is shared by the default signature and the hand-drawn strokes,
                    // so both look the same on the pad.
                    val ink = Stroke(width = 3.5f)
                    if (useDefaultSignature.value) {
                        val w = size.width
                        val h = size.height
                        // Every control point is a fraction of the canvas size, so the default
                        // signature scales with the pad. On a canvas 400 px wide and 140 px tall,
                        // the path starts at (60, 91) and ends at (344, 84).
                        val path = Path().apply {
                            moveTo(w * 0.15f, h * 0.65f)
                            cubicTo(w * 0.25f, h * 0.15f, w * 0.32f, h * 0.9f, w * 0.42f, h * 0.45f)
                            cubicTo(w * 0.5f, h * 0.2f, w * 0.58f, h * 0.8f, w * 0.68f, h * 0.5f)
                            quadraticTo(w * 0.76f, h * 0.3f, w * 0.86f, h * 0.6f)
                        }
                        drawPath(path, DeepSlate, style = ink)
                    }
                    (userStrokes + listOf(currentStroke.value)).forEach { points ->
                        if (points.size > 1) {
                            // Only lists with two or more points reach this line, so a tap that
                            // records a single point leaves no mark. The path joins the points
                            // with straight segments in the order they were recorded.
                            val path = Path().apply {
                                moveTo(points.first().x, points.first().y)
                                points.drop(1).forEach { lineTo(it.x, it.y) }
                            }
                            drawPath(path, DeepSlate, style = ink)
                        }
                    }
                }
                Text(
                    text = when {
                        // Drawn strokes are checked first, so once any stroke is finished the
                        // caption shows the stroke count even if the default flag is still set.
                        // The blank-pad prompt is shown only when neither source of a signature is
                        // present.
                        userStrokes.isNotEmpty() -> "Signed on device · ${userStrokes.size} stroke(s)"
                        useDefaultSignature.value -> "Consignee e-signature captured at dock"
                        else -> "Sign inside the box to confirm delivery"
                    },
                    color = if (hasSignature) VerifiedGreen else AlertRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // For an unsettled trip, both a non-blank PIN and a signature are needed. A PIN of 123456
        // with a cleared pad keeps the button disabled. Whether the PIN matches is decided only by
        // the view model after the tap.
        Button(
            onClick = { onSubmitPod(trip, deliveryPin) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            // A trip already settled needs no PIN: the view model only reopens its payout.
            enabled = trip.escrowReleased || (deliveryPin.isNotBlank() && hasSignature),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange, contentColor = PureWhite)
        ) {
            // The label follows the same settled check as the enabled rule above, so a settled
            // trip offers to reopen the payout instead of verifying again.
            Text(
                if (trip.escrowReleased) "View Payout Settlement" else "Verify PIN & Release Escrow",
                fontWeight = FontWeight.Bold
            )
        }
        // Opening the dialog does not depend on the PIN or the signature, so an exception can be
        // raised before or after settlement.
        TextButton(onClick = { showExceptionDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Raise Dock Exception", color = AlertRed, fontWeight = FontWeight.Bold)
        }
    }

    // The dialog is composed outside the scrolling column, so it overlays the screen instead of
    // scrolling with it.
    if (showExceptionDialog) {
        // Confirm sends the trimmed note through onShowMessage, then clears the note and closes
        // the dialog. Dismissing or cancelling only closes it, so the unsent note is still there
        // when the dialog is reopened. Confirm stays disabled while the note is blank.
        AlertDialog(
            onDismissRequest = { showExceptionDialog = false },
            title = exceptionDialogTitle,
            text = {
                OutlinedTextField(
                    value = exceptionNote,
                    onValueChange = { exceptionNote = it },
                    modifier = Modifier.fillMaxWidth().testTag("pod_exception_field"),
                    label = exceptionNoteLabel,
                    minLines = 3
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onShowMessage("Dock exception raised for ${trip.tripCode}: ${exceptionNote.trim()}")
                        exceptionNote = ""
                        showExceptionDialog = false
                    },
                    enabled = exceptionNote.isNotBlank(),
                    content = submitExceptionLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showExceptionDialog = false }, content = cancelExceptionLabel)
            }
        )
    }

    // The sheet is shown only while the caller passes showPayoutSheet as true. Both the close icon
    // and a dismiss gesture call onDismissPayout, so the sheet disappears only once the caller
    // turns the flag off.
    if (showPayoutSheet) {
        // The fee breakdown is resolved again from the trip and the system config each time this
        // block recomposes. Every amount in the sheet comes from this one result.
        val fees = PlatformFeeCalculator.resolveForTrip(trip, systemConfig)
        // Because skipPartiallyExpanded is set, the sheet opens straight to full height and shows
        // the whole breakdown without a half-open stop.
        ModalBottomSheet(
            onDismissRequest = onDismissPayout,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = PureWhite
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Escrow Released · ${trip.tripCode}", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                        Text("Wallet-only settlement", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = onDismissPayout, content = closePayoutIcon)
                }
                // Amounts are formatted by formatInr and given a rupee sign. Only the carrier
                // share, TDS and nothing else carry a leading minus, marking them as deductions
                // from the carrier.
                PayoutRow("Gross Freight", "₹${formatInr(fees.grossFreight)}")
                // The label shows the fee percent and the short label of the fee mode, so the same
                // row describes whichever split the calculator chose.
                PayoutRow(
                    "Platform Fee (${PlatformFeeCalculator.formatPercent(fees.platformFeePercent)} · ${fees.feeMode.shortLabel})",
                    "₹${formatInr(fees.totalPlatformFee)}"
                )
                // The two indented rows show how the total platform fee is split. The shipper
                // share has no minus sign because it is not taken from the carrier.
                PayoutRow("  Shipper share", "₹${formatInr(fees.shipperFeeAmount)}")
                PayoutRow("  Carrier share", "−₹${formatInr(fees.carrierFeeAmount)}")
                // The TDS percent is formatted by the calculator itself, the same way as the
                // platform fee percent.
                PayoutRow("TDS (${PlatformFeeCalculator.formatPercent(fees.tdsPercent)} · Sec 194C)", "−₹${formatInr(fees.tdsAmount)}")
                HorizontalDivider(color = SlateBorder)
                // The net payout is the only amount given a colour other than the default, through
                // PayoutRow's amountColor.
                PayoutRow("Net Carrier Payout", "₹${formatInr(fees.netCarrierPayout)}", VerifiedGreen)
                Surface(shape = RoundedCornerShape(12.dp), color = AppCanvasBg, content = fastagTollAuditRow)
                // Both actions leave the sheet open. Whatever happens next is up to the caller's
                // handlers.
                Button(
                    onClick = onShowWalletLedger,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TruckOrange, contentColor = PureWhite),
                    content = openWalletButtonContent
                )
                OutlinedButton(
                    onClick = onShowTaxInvoice,
                    modifier = Modifier.fillMaxWidth(),
                    content = viewTaxInvoiceButtonContent
                )
            }
        }
    }
}

/** One label and amount line of the payout breakdown. */
@Composable
private fun PayoutRow(label: String, amount: String, amountColor: Color = DeepSlate) {
    // The label takes the remaining width, so the amount sits at the right edge at its natural
    // width. A long label wraps instead of pushing the amount out of view.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = SlateBody, style = MaterialTheme.typography.bodyMedium)
        Text(amount, color = amountColor, style = MaterialTheme.typography.titleSmall)
    }
}
