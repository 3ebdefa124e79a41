/*
 * The WALLET sub-screen: wallet and FASTag balances, a UPI recharge request (amount, payer UPI ID,
 * UPI app, reference), a withdrawal to a UPI ID (optionally saved as default), a FASTag top-up
 * from the wallet, the saved default UPI ID, the KYC limits and prompt, the wallet requests with
 * approve/reject for an admin, and the passbook. Requests wait for an admin; the view model applies
 * the amount bounds, the KYC limits and the UPI switch.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.data.KycStatus
import com.example.data.SystemConfig
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletRequestStatus
import com.example.data.WalletRequestType
import com.example.data.WalletTransaction
import com.example.data.isValidUpiVpa
import com.example.data.upiAppOptions
import com.example.data.upiHandleShortcuts
import com.example.ui.components.KycLimitsComparisonCard
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AlertRedBg
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

/**
 * onRechargeWallet takes amount, payer UPI ID, UPI app and reference
 * (TruckwalaViewModel.rechargeWalletViaUpi); onWithdrawWallet amount, beneficiary UPI ID and
 * save-as-default (withdrawWalletViaUpi); onRechargeFastag the amount (rechargeFastag); onSaveUpiId
 * the UPI ID (saveUserUpiId); onReviewWallet the request, approve and notes
 * (adminReviewWalletRequest), offered to an admin on pending requests.
 */
@Composable
fun WalletUpiScreen(
    profile: UserProfile?,
    systemConfig: SystemConfig,
    walletTransactions: List<WalletTransaction>,
    walletRequests: List<WalletApprovalRequest>,
    isProcessing: Boolean,
    kycStatus: KycStatus?,
    isAdmin: Boolean,
    onBackToTabs: () -> Unit,
    onOpenKyc: () -> Unit,
    onRechargeWallet: (Long, String, String, String) -> Unit,
    onWithdrawWallet: (Long, String, Boolean) -> Unit,
    onRechargeFastag: (Long) -> Unit,
    onSaveUpiId: (String) -> Unit,
    onReviewWallet: (WalletApprovalRequest, Boolean, String) -> Unit,
) {
    // A null KYC status is treated as NOT_STARTED, so the header pill, the amber prompt and the
    // limits card all render from one non-null value before any status has loaded.
    val status = kycStatus ?: KycStatus.NOT_STARTED
    // Scrolling is applied before padding, so the 16dp padding scrolls with the content instead of
    // staying fixed around the viewport. spacedBy puts 12dp between each section card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weighted title column is measured after the back button and the status pill. It
        // takes only the width left over, so a long subtitle wraps instead of pushing the pill off
        // the edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackToTabs) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = DeepSlate) }
            Column(modifier = Modifier.weight(1f)) {
                Text("Wallet & UPI", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text("Recharge, withdraw and FASTag top-ups, approved by System Admin", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Only VERIFIED gets the green pill. Every other status, including the NOT_STARTED
            // fallback, shows its own label in amber.
            if (status == KycStatus.VERIFIED) StatusPill(status.label, VerifiedGreenBg, VerifiedGreen)
            else StatusPill(status.label, VerifiedAmberBg, VerifiedAmberText)
        }

        WalletSection("BALANCES") {
            Row {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Wallet", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
                    // Both balances fall back to 0 when no profile is loaded, so the card still
                    // shows an amount for 0 rather than being left out.
                    Text("₹${formatInr(profile?.walletBalance ?: 0L)}", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("FASTag", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
                    Text("₹${formatInr(profile?.fastagBalance ?: 0L)}", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                }
            }
            Text("Platform UPI: ${systemConfig.merchantUpiId}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
            // Within this screen only this line reacts to upiPaymentsEnabled. The request buttons
            // in the sections below do not read it, so they stay enabled while this notice shows.
            if (!systemConfig.upiPaymentsEnabled) {
                Text("UPI wallet transactions are paused by System Admin.", color = AlertRed, style = MaterialTheme.typography.bodySmall)
            }
        }

        // The prompt appears only for a non-admin whose status is not VERIFIED. An admin never
        // sees it, whatever their own status is. The limits card after it is shown in every case.
        if (status != KycStatus.VERIFIED && !isAdmin) {
            Surface(shape = RoundedCornerShape(12.dp), color = VerifiedAmberBg) {
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "KYC: ${status.label}. Withdrawals need verified KYC; recharges and FASTag top-ups have limits.",
                        modifier = Modifier.weight(1f),
                        color = VerifiedAmberText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = onOpenKyc) { Text("Complete KYC", color = TruckOrange, fontWeight = FontWeight.Bold) }
                }
            }
        }
        KycLimitsComparisonCard(status)

        // Each section keeps its own remembered input state, so typing in one never changes
        // another. Calling them unconditionally in this order keeps their positions, and so their
        // remembered state, stable across recompositions.
        RechargeSection(profile, isProcessing, onRechargeWallet)
        WithdrawSection(profile, isProcessing, onWithdrawWallet)
        FastagAndUpiSection(profile, onRechargeFastag, onSaveUpiId)

        // The empty message and the loop do not depend on each other. An empty list shows only the
        // message. Otherwise one row is drawn per request, in the order the list already has,
        // because nothing is sorted here.
        WalletSection("WALLET REQUESTS") {
            if (walletRequests.isEmpty()) {
                Text("No recharge or withdrawal requests yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            walletRequests.forEach { request -> WalletRequestRow(request, isAdmin, isProcessing, onReviewWallet) }
        }

        WalletSection("PASSBOOK") {
            if (walletTransactions.isEmpty()) {
                Text("No wallet transactions yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Passbook rows follow the list order as given. Each row puts the description and the
            // reference line in a weighted column, so the signed amount keeps its natural width at
            // the right.
            walletTransactions.forEach { tx ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank description falls back to the raw type string, so a row is never
                        // left without a title.
                        Text(tx.description.ifBlank { tx.type }, color = DeepSlate, style = MaterialTheme.typography.bodyMedium)
                        Text("${tx.referenceId} · Balance ₹${formatInr(tx.balanceAfter)}", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    // Zero counts as a credit, so an amount of 0 shows "+₹" in green. A debit of
                    // -250 shows the minus-sign prefix with formatInr(250), because abs removes
                    // the sign from the number and the prefix carries it instead.
                    Text(
                        (if (tx.amount >= 0) "+₹" else "−₹") + formatInr(kotlin.math.abs(tx.amount)),
                        color = if (tx.amount >= 0) VerifiedGreen else AlertRed,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

/**
 * Wraps a section in a white bordered card: first the title label, then the caller's content, all
 * in one Column. Because content runs in that Column's scope, every child the caller emits is also
 * spaced 8dp apart.
 */
@Composable
private fun WalletSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}

/**
 * A single-line numeric field that drops every non-digit before calling onChange. Typing or
 * pasting "1,500" stores "1500", and signs or decimal points never reach the caller. The tag
 * becomes the field's test tag.
 */
@Composable
private fun AmountField(value: String, tag: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit)) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/** A UPI ID field that shows isValidUpiVpa's verdict; the handle chips complete the part after "@". */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UpiField(value: String, tag: String, label: String, onChange: (String) -> Unit) {
    // A blank value is not flagged, so an empty field shows no error. It still fails
    // isValidUpiVpa, though, and that keeps the submit buttons disabled.
    val invalid = value.isNotBlank() && !isValidUpiVpa(value)
    // Each edit is trimmed, so leading or trailing spaces, such as those from a pasted ID, never
    // reach the caller's state.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.trim()) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        isError = invalid,
        supportingText = if (invalid) ({ Text("Enter a valid UPI ID, e.g. name@okaxis") }) else null
    )
    // Tapping a chip keeps the text before the first "@", or the whole value if there is none, and
    // appends the handle string as it stands. A chip shows as selected when the current value ends
    // with its handle. The row's test tag is the field tag plus "_handles".
    FlowRow(Modifier.testTag("${tag}_handles"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        upiHandleShortcuts.forEach { handle ->
            PortalChip(handle, value.endsWith(handle)) { onChange(value.substringBefore('@') + handle) }
        }
    }
}

/**
 * Collects one recharge request. The button is enabled only when nothing is processing, the amount
 * is from 100 to 500,000 inclusive, and the payer ID passes isValidUpiVpa. For example, "99"
 * disables it, "100" enables it, and an empty field parses to 0, which disables it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RechargeSection(profile: UserProfile?, isProcessing: Boolean, onRechargeWallet: (Long, String, String, String) -> Unit) {
    var amount by remember { mutableStateOf("") }
    // The payer ID is seeded from the profile only on first composition. This remember has no key,
    // so a profile that loads or changes later does not refill the field, unlike the default UPI
    // field in FastagAndUpiSection.
    var upiId by remember { mutableStateOf(profile?.upiId.orEmpty()) }
    // first() throws on an empty list, so upiAppOptions must hold at least one app for this
    // section to compose.
    var upiApp by remember { mutableStateOf(upiAppOptions.first()) }
    var reference by remember { mutableStateOf("") }
    val value = amount.toLongOrNull() ?: 0L
    WalletSection("RECHARGE VIA UPI") {
        AmountField(amount, "recharge_amount", "Amount (₹100 – ₹5,00,000)") { amount = it }
        UpiField(upiId, "recharge_upi", "Paid from UPI ID") { upiId = it }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            upiAppOptions.forEach { app -> PortalChip(app, app == upiApp) { upiApp = app } }
        }
        // The reference is optional and is not validated. It is trimmed and passed on exactly as
        // it is, possibly empty.
        OutlinedTextField(
            value = reference,
            onValueChange = { reference = it.trim() },
            modifier = Modifier.fillMaxWidth().testTag("recharge_reference"),
            label = { Text("UPI reference / UTR (optional)") },
            singleLine = true
        )
        // Nothing is cleared after onClick, so the amount, ID, app and reference keep their values
        // after a request is sent.
        Button(
            onClick = { onRechargeWallet(value, upiId, upiApp, reference) },
            enabled = !isProcessing && value in 100L..500_000L && isValidUpiVpa(upiId),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
        ) { Text(if (isProcessing) "Submitting…" else "Request Recharge", fontWeight = FontWeight.Bold) }
    }
}

/**
 * Uses the same amount bounds, 100 to 500,000, and the same ID check as recharge. The button does
 * not look at KYC status itself.
 */
@Composable
private fun WithdrawSection(profile: UserProfile?, isProcessing: Boolean, onWithdrawWallet: (Long, String, Boolean) -> Unit) {
    var amount by remember { mutableStateOf("") }
    var upiId by remember { mutableStateOf(profile?.upiId.orEmpty()) }
    // The whole row and the checkbox both change this flag. The checkbox handles its own tap, so
    // each tap toggles the value once.
    var saveAsDefault by remember { mutableStateOf(false) }
    val value = amount.toLongOrNull() ?: 0L
    WalletSection("WITHDRAW TO UPI") {
        AmountField(amount, "withdraw_amount", "Amount (₹)") { amount = it }
        UpiField(upiId, "withdraw_upi", "Beneficiary UPI ID") { upiId = it }
        Row(modifier = Modifier.clickable { saveAsDefault = !saveAsDefault }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(saveAsDefault, { saveAsDefault = it }, colors = CheckboxDefaults.colors(checkedColor = TruckOrange))
            Text("Save as my default UPI ID", color = DeepSlate, style = MaterialTheme.typography.bodyMedium)
        }
        Button(
            onClick = { onWithdrawWallet(value, upiId, saveAsDefault) },
            enabled = !isProcessing && value in 100L..500_000L && isValidUpiVpa(upiId),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
        ) { Text(if (isProcessing) "Submitting…" else "Request Withdrawal", fontWeight = FontWeight.Bold) }
    }
}

/**
 * The top-up button has no enabled rule. An empty field sends 0, and any other amount goes to
 * onRechargeFastag without a bound check here. The save button is enabled only for an ID that
 * passes isValidUpiVpa.
 */
@Composable
private fun FastagAndUpiSection(profile: UserProfile?, onRechargeFastag: (Long) -> Unit, onSaveUpiId: (String) -> Unit) {
    var fastag by remember { mutableStateOf("") }
    // Keyed on the profile's upiId, so whenever that saved value changes, this field resets to it
    // and discards any unsaved edit. Unlike the recharge and withdraw fields, it follows later
    // profile loads.
    var upiId by remember(profile?.upiId) { mutableStateOf(profile?.upiId.orEmpty()) }
    WalletSection("FASTAG & DEFAULT UPI") {
        AmountField(fastag, "fastag_amount", "FASTag top-up from Wallet (₹)") { fastag = it }
        OutlinedButton(onClick = { onRechargeFastag(fastag.toLongOrNull() ?: 0L) }, modifier = Modifier.fillMaxWidth()) {
            Text("Top Up FASTag", color = TruckOrange)
        }
        UpiField(upiId, "default_upi", "Default UPI ID") { upiId = it }
        OutlinedButton(onClick = { onSaveUpiId(upiId) }, enabled = isValidUpiVpa(upiId), modifier = Modifier.fillMaxWidth()) {
            Text("Save UPI ID", color = TruckOrange)
        }
    }
}

/**
 * Shows one wallet request: the type and amount with a status pill, a detail line, any admin
 * notes, and, for an admin on a pending request, the reject and approve buttons.
 */
@Composable
private fun WalletRequestRow(
    request: WalletApprovalRequest,
    isAdmin: Boolean,
    isProcessing: Boolean,
    onReviewWallet: (WalletApprovalRequest, Boolean, String) -> Unit,
) {
    // Any requestType other than the RECHARGE api value, including an unknown one, is labelled as
    // a withdrawal.
    val recharge = request.requestType == WalletRequestType.RECHARGE.apiValue
    // The test tag embeds the request id, so rows can only be told apart in tests if ids are
    // unique within the list.
    Column(modifier = Modifier.testTag("wallet_request_${request.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${if (recharge) "Recharge" else "Withdrawal"} ₹${formatInr(request.amount)}",
                modifier = Modifier.weight(1f),
                color = DeepSlate,
                style = MaterialTheme.typography.titleSmall
            )
            // APPROVED and REJECTED get fixed labels and colors. Any other status, pending or
            // unrecognised, shows its raw api string in blue.
            when (request.status) {
                WalletRequestStatus.APPROVED.apiValue -> StatusPill("APPROVED", VerifiedGreenBg, VerifiedGreen)
                WalletRequestStatus.REJECTED.apiValue -> StatusPill("REJECTED", AlertRedBg, AlertRed)
                else -> StatusPill(request.status, SoftBlueTint, SoftBlueText)
            }
        }
        // Blank parts are dropped before joining, so no separator is ever doubled or left
        // dangling. If all four parts are blank, the line is empty.
        Text(
            listOf(request.userName, request.upiId, request.upiApp, request.referenceId).filter { it.isNotBlank() }.joinToString(" · "),
            color = SlateMuted,
            style = MaterialTheme.typography.bodySmall
        )
        if (request.adminNotes.isNotBlank()) {
            Text("Admin: ${request.adminNotes}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
        }
        // The buttons appear only when the viewer is an admin and the status equals the PENDING
        // api value. Both buttons pass empty notes, so a review from this row never carries notes.
        // Equal weights split the row into two halves.
        if (isAdmin && request.status == WalletRequestStatus.PENDING.apiValue) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onReviewWallet(request, false, "") }, enabled = !isProcessing, modifier = Modifier.weight(1f)) {
                    Text("Reject", color = AlertRed)
                }
                Button(
                    onClick = { onReviewWallet(request, true, "") },
                    enabled = !isProcessing,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = VerifiedGreen)
                ) { Text("Approve", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
