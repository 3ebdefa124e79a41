/*
 * The KYC_VERIFICATION sub-screen: the status of the own dossier with the reviewer's notes and a
 * way to send it to WhatsApp, the KYC limits, and the dossier form for the active role, prefilled
 * from the existing record. KycFraudValidator checks each field as it is typed and previews the
 * fraud risk; Submit stays off until every field given is valid.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.KycFraudValidator
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.PortalRole
import com.example.data.UserProfile
import com.example.data.WhatsAppAlertEngine
import com.example.data.WhatsAppAlertType
import com.example.data.isValidUpiVpa
import com.example.ui.SubScreen
import com.example.ui.components.KycLimitsComparisonCard
import com.example.ui.components.StatusPill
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
 * onSubmitKyc takes the role and the sixteen dossier strings in the order of
 * TruckwalaViewModel.submitKycVerification (legal name, business name, PAN, raw or masked Aadhaar,
 * the existing Aadhaar hash, GSTIN, driving licence, its expiry, vehicle RC, bank IFSC, UPI ID,
 * address, emergency phone, primary, secondary and selfie document names); onSendAlertWhatsApp
 * records a sent alert (recordWhatsAppAlertDispatch).
 */
@Composable
fun KycVerificationScreen(
    activeRole: PortalRole,
    isAdmin: Boolean,
    profile: UserProfile?,
    ownKycRecord: KycVerificationRecord?,
    isSubmitting: Boolean,
    onSubmitKyc: (PortalRole, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String) -> Unit,
    onSendAlertWhatsApp: (String, WhatsAppAlertType, String, String, String, String) -> Unit,
    onBackToTabs: () -> Unit,
    onOpenWhatsAppAlerts: () -> Unit,
    onOpenSubScreen: (SubScreen) -> Unit,
) {
    val record = ownKycRecord
    val status = KycStatus.fromApi(record?.status ?: profile?.kycStatus)
    val context = LocalContext.current
    // Fields, keyed by the record so a newly loaded record prefills them.
    fun field(initial: String?) = mutableStateOf(initial.orEmpty())
    val legalName = remember(record) { field(record?.legalName ?: profile?.displayName) }
    val businessName = remember(record) { field(record?.businessName) }
    val pan = remember(record) { field(record?.panNumber) }
    val aadhaar = remember(record) { field(record?.aadhaarMasked) }
    val gstin = remember(record) { field(record?.gstin) }
    val dl = remember(record) { field(record?.drivingLicenseNumber) }
    val dlExpiry = remember(record) { field(record?.drivingLicenseExpiry) }
    val rc = remember(record) { field(record?.vehicleRcNumber) }
    val ifsc = remember(record) { field(record?.bankIfsc) }
    val upi = remember(record) { field(record?.upiId ?: profile?.upiId) }
    val address = remember(record) { field(record?.registeredAddress) }
    val phone = remember(record) { field(record?.emergencyPhone ?: profile?.whatsappPhone) }
    val primaryDoc = remember(record) { field(record?.primaryDocName) }
    val secondaryDoc = remember(record) { field(record?.secondaryDocName) }
    val selfieDoc = remember(record) { field(record?.selfieDocName) }

    val keepsStoredAadhaar = record != null && aadhaar.value == record.aadhaarMasked && record.aadhaarHash.isNotBlank()
    val aadhaarOk = KycFraudValidator.isValidRawAadhaar(aadhaar.value) || keepsStoredAadhaar
    fun optional(value: String, check: (String) -> Boolean) = value.isBlank() || check(value)
    val errors = mapOf(
        "legal" to legalName.value.isBlank(),
        "pan" to !KycFraudValidator.isValidPan(pan.value),
        "aadhaar" to !aadhaarOk,
        "gstin" to !optional(gstin.value, KycFraudValidator::isValidGstin),
        "dl" to !optional(dl.value, KycFraudValidator::isValidDrivingLicense),
        "rc" to !optional(rc.value, KycFraudValidator::isValidVehicleRc),
        "ifsc" to !optional(ifsc.value, KycFraudValidator::isValidIfsc),
        "upi" to !optional(upi.value, ::isValidUpiVpa),
        "phone" to !optional(phone.value, KycFraudValidator::isValidPhone),
    )
    val risk = KycFraudValidator.assessFraudRisk(
        activeRole, pan.value, gstin.value, dl.value, rc.value, ifsc.value, upi.value,
        primaryDoc.value, secondaryDoc.value, selfieDoc.value
    )
    val showDriver = activeRole == PortalRole.PILOT_DRIVER || activeRole == PortalRole.ADMIN
    val showFleet = activeRole == PortalRole.FLEET_OWNER || activeRole == PortalRole.ADMIN

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackToTabs) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = DeepSlate) }
            Column(modifier = Modifier.weight(1f)) {
                Text("KYC Verification", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text("${activeRole.label} dossier · fraud-safety review", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            KycStatusPill(status)
        }

        KycSection("STATUS") {
            Text(status.label, color = DeepSlate, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("kyc_status"))
            if (record == null) {
                Text("No dossier submitted yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(
                    "${record.legalName} · PAN ${record.panNumber} · Aadhaar ${record.aadhaarMasked} · Risk ${record.riskScore}/100",
                    color = SlateBody,
                    style = MaterialTheme.typography.bodySmall
                )
                Text("Checks: ${record.riskFlags}", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                if (record.reviewNotes.isNotBlank()) {
                    Text("Reviewer: ${record.reviewNotes}", color = DeepSlate, style = MaterialTheme.typography.bodyMedium)
                }
                val alertPhone = profile?.whatsappPhone?.ifBlank { null } ?: record.emergencyPhone
                Button(
                    onClick = {
                        val message = WhatsAppAlertEngine.buildKycStatusMessage(record)
                        val outcome = WhatsAppAlertEngine.sendTextAlert(context, alertPhone, message)
                        if (outcome.launched) {
                            onSendAlertWhatsApp(alertPhone, WhatsAppAlertType.KYC_SECURITY, "KYC-${record.role}", message, "TEXT", outcome.channel)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = VerifiedGreen)
                ) { Text("Send Status to WhatsApp", fontWeight = FontWeight.Bold) }
            }
            Row {
                TextButton(onClick = onOpenWhatsAppAlerts) { Text("WhatsApp Alerts", color = SoftBlueText) }
                TextButton(onClick = { onOpenSubScreen(SubScreen.WALLET) }) { Text("Wallet & Limits", color = SoftBlueText) }
            }
        }

        if (isAdmin) {
            Text("System Admin accounts are not held to the KYC limits.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
        } else {
            KycLimitsComparisonCard(status)
        }

        KycSection("IDENTITY") {
            KycField(legalName, "kyc_legal_name", "Legal name", errors.getValue("legal"), "Enter your legal name")
            KycField(businessName, "kyc_business_name", "Business / trade name (optional)", false, "")
            KycField(pan, "kyc_pan", "PAN", errors.getValue("pan"), "PAN is 5 letters, 4 digits, 1 letter")
            KycField(
                aadhaar, "kyc_aadhaar", "Aadhaar (12 digits)", errors.getValue("aadhaar"), "Enter a valid 12-digit Aadhaar",
                note = if (aadhaarOk) "Stored as ${if (keepsStoredAadhaar) aadhaar.value else KycFraudValidator.maskAadhaar(aadhaar.value)}" else null
            )
            KycField(gstin, "kyc_gstin", if (activeRole == PortalRole.SHIPPER) "GSTIN" else "GSTIN (optional)", errors.getValue("gstin"), "GSTIN is 15 characters")
        }
        if (showDriver || showFleet) {
            KycSection("VEHICLE & LICENCE") {
                if (showDriver) {
                    KycField(dl, "kyc_dl", "Driving licence number", errors.getValue("dl"), "Enter a valid driving licence number")
                    KycField(dlExpiry, "kyc_dl_expiry", "Licence valid till", false, "")
                }
                if (showFleet) {
                    KycField(rc, "kyc_rc", "Vehicle RC number", errors.getValue("rc"), "Enter a valid RC number, e.g. MH12AB1234")
                }
            }
        }
        KycSection("PAYOUT & CONTACT") {
            KycField(ifsc, "kyc_ifsc", "Bank IFSC", errors.getValue("ifsc"), "IFSC is 4 letters, 0, then 6 characters")
            KycField(upi, "kyc_upi", "UPI ID", errors.getValue("upi"), "Enter a valid UPI ID, e.g. name@okaxis")
            KycField(address, "kyc_address", "Registered address", false, "")
            KycField(phone, "kyc_phone", "Emergency phone", errors.getValue("phone"), "Enter a valid phone number")
        }
        KycSection("DOCUMENTS") {
            KycField(primaryDoc, "kyc_doc_primary", "Primary ID document (file name)", false, "")
            KycField(secondaryDoc, "kyc_doc_secondary", "Secondary document (file name)", false, "")
            KycField(selfieDoc, "kyc_doc_selfie", "Live selfie (file name)", false, "")
        }

        KycSection("RISK PREVIEW") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Risk score ${risk.riskScore}/100", modifier = Modifier.weight(1f), color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                when {
                    risk.riskScore >= 60 -> StatusPill("HIGH RISK", AlertRedBg, AlertRed)
                    risk.riskScore >= 30 -> StatusPill("MEDIUM RISK", VerifiedAmberBg, VerifiedAmberText)
                    else -> StatusPill("LOW RISK", VerifiedGreenBg, VerifiedGreen)
                }
            }
            if (gstin.value.isNotBlank()) {
                Text(
                    if (risk.gstinPanMatched) "GSTIN carries the PAN" else "GSTIN does not carry the PAN",
                    color = if (risk.gstinPanMatched) VerifiedGreen else AlertRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(risk.flagsSummary, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
        }

        Button(
            onClick = {
                onSubmitKyc(
                    activeRole, legalName.value.trim(), businessName.value.trim(), pan.value, aadhaar.value,
                    if (keepsStoredAadhaar) record?.aadhaarHash.orEmpty() else "", gstin.value, dl.value, dlExpiry.value,
                    rc.value, ifsc.value, upi.value, address.value.trim(), phone.value.trim(),
                    primaryDoc.value.trim(), secondaryDoc.value.trim(), selfieDoc.value.trim()
                )
            },
            enabled = !isSubmitting && errors.values.none { it },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
        ) { Text(if (isSubmitting) "Submitting…" else if (record == null) "Submit KYC" else "Resubmit KYC", fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun KycStatusPill(status: KycStatus) = when (status) {
    KycStatus.VERIFIED -> StatusPill(status.label, VerifiedGreenBg, VerifiedGreen)
    KycStatus.REJECTED, KycStatus.FLAGGED_FRAUD -> StatusPill(status.label, AlertRedBg, AlertRed)
    KycStatus.PENDING_REVIEW -> StatusPill(status.label, SoftBlueTint, SoftBlueText)
    KycStatus.NOT_STARTED -> StatusPill(status.label, VerifiedAmberBg, VerifiedAmberText)
}

@Composable
private fun KycSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}

@Composable
private fun KycField(state: MutableState<String>, tag: String, label: String, isError: Boolean, error: String, note: String? = null) {
    val showError = isError && state.value.isNotBlank()
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        isError = showError,
        supportingText = when {
            showError -> ({ Text(error) })
            note != null -> ({ Text(note) })
            else -> null
        }
    )
}
