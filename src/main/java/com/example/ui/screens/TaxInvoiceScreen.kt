/*
 * The GST tax invoice and the TDS Form 16A of one trip, built by TaxDocumentPdfEngine from the
 * trip, the user's profile and KYC record and the fee settings. Either document can be opened in
 * a viewer, downloaded to the device's Downloads, saved to a document the user picks, shared,
 * sent by email or to WhatsApp (the send is logged through onSendReceiptWhatsApp), and the IRN
 * copied. Every PDF is rendered off the main thread while isGeneratingPdf shows progress.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.KycVerificationRecord
import com.example.data.SavedPdfResult
import com.example.data.SystemConfig
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TripRecord
import com.example.data.UserProfile
import com.example.data.WhatsAppAlertEngine
import com.example.data.WhatsAppAlertType
import com.example.ui.SubScreen
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onSendReceiptWhatsApp takes (phone, alert type, trip code, caption, attachment type, channel),
 * the order of the view model's recordWhatsAppAlertDispatch. onShowMessage reports each outcome.
 */
@Composable
fun TaxInvoiceScreen(
    trip: TripRecord?,
    profile: UserProfile?,
    kycRecord: KycVerificationRecord?,
    systemConfig: SystemConfig,
    onSendReceiptWhatsApp: (String, WhatsAppAlertType, String, String, String, String) -> Unit,
    onBackToTabs: () -> Unit,
    onOpenSubScreen: (SubScreen) -> Unit,
    onShowMessage: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val doc = remember(trip, profile, kycRecord, systemConfig) {
        TaxDocumentPdfEngine.buildDocumentData(trip, profile, kycRecord, systemConfig)
    }
    var isForm16A by remember { mutableStateOf(false) }
    val isGeneratingPdf = remember { mutableStateOf(false) }
    val pendingSafIsForm16A = remember { mutableStateOf(false) }
    val lastSavedPdf = remember { mutableStateOf<SavedPdfResult?>(null) }

    val saveAsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        // A cancelled picker hands back null: nothing is written.
        if (uri == null) {
            isGeneratingPdf.value = false
        } else {
            scope.launch {
                context.saveTaxInvoicePdf(uri, doc, pendingSafIsForm16A, isGeneratingPdf, onShowMessage, lastSavedPdf)
            }
        }
    }

    // Renders the chosen document to the cache off the main thread, then hands its content URI on.
    fun withSharedPdf(
        prepare: suspend () -> Result<Pair<Uri, String>>,
        onReady: (Uri, String) -> Unit,
    ) {
        if (isGeneratingPdf.value) return
        isGeneratingPdf.value = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { prepare() }
            isGeneratingPdf.value = false
            result.onSuccess { (uri, fileName) -> onReady(uri, fileName) }
                .onFailure { onShowMessage(it.localizedMessage ?: "Could not prepare the PDF") }
        }
    }

    fun openPdf() = withSharedPdf({ prepareTaxPdf(context, doc, isForm16A) }) { uri, _ ->
        if (!TaxDocumentPdfEngine.openPdfInViewer(context, uri)) {
            onShowMessage("No PDF viewer installed. Try Download or Share.")
        }
    }

    fun sharePdf() = withSharedPdf({ prepareTaxPdf(context, doc, isForm16A) }) { uri, fileName ->
        val subject = if (isForm16A) "TDS Form 16A · ${doc.tdsCertificateNo}" else "GST Tax Invoice · ${doc.invoiceNumber}"
        val shared = TaxDocumentPdfEngine.sharePdfFile(
            context, uri, subject, WhatsAppAlertEngine.buildTaxDocumentMessage(doc, isForm16A) + "\n($fileName)"
        )
        if (!shared) onShowMessage("No share target available on this device.")
    }

    fun emailPdf() = withSharedPdf({ prepareTaxPdf(context, doc, isForm16A) }) { uri, fileName ->
        val subject = if (isForm16A) {
            "Truckwala TDS Form 16A ${doc.tdsCertificateNo} for trip ${doc.tripCode}"
        } else {
            "Truckwala GST Tax Invoice ${doc.invoiceNumber} for trip ${doc.tripCode}"
        }
        val body = "Dear ${doc.consignorName},\n\nPlease find $fileName attached.\n\n" +
            WhatsAppAlertEngine.buildTaxDocumentMessage(doc, isForm16A)
        if (!TaxDocumentPdfEngine.sharePdfFile(context, uri, subject, body)) {
            onShowMessage("No email app available on this device.")
        }
    }

    fun whatsAppPdf() = withSharedPdf({ prepareTaxPdf(context, doc, isForm16A) }) { uri, _ ->
        val caption = WhatsAppAlertEngine.buildTaxDocumentMessage(doc, isForm16A)
        val phone = profile?.whatsappPhone.orEmpty()
        val outcome = WhatsAppAlertEngine.sendPdfToWhatsApp(context, uri, caption, phone)
        if (outcome.launched) {
            onSendReceiptWhatsApp(phone, WhatsAppAlertType.INVOICE_TDS, doc.tripCode, caption, "PDF", outcome.channel)
        } else {
            onShowMessage("WhatsApp is not available on this device.")
        }
    }

    fun downloadPdf(form16A: Boolean) {
        if (isGeneratingPdf.value) return
        isGeneratingPdf.value = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { context.downloadTaxInvoicePdf(doc, form16A) }
            isGeneratingPdf.value = false
            result.onSuccess {
                lastSavedPdf.value = it
                onShowMessage("Downloaded to ${it.downloadLocationLabel}")
            }.onFailure { onShowMessage(it.localizedMessage ?: "Could not download the PDF") }
        }
    }

    fun saveAs(form16A: Boolean) {
        if (isGeneratingPdf.value) return
        pendingSafIsForm16A.value = form16A
        isGeneratingPdf.value = true
        saveAsLauncher.launch(TaxDocumentPdfEngine.suggestedFileName(doc, form16A))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackToTabs) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = DeepSlate
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Tax Documents", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text("${doc.tripCode} · ${doc.origin} → ${doc.destination}", color = SlateMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            IconButton(onClick = ::sharePdf) {
                /**
                 * This is icon-only content, so unlike the labelled icons below it keeps a contentDescription
                 * for screen readers; its 18dp size replaces Icon's default 24dp.
                 */
                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = "Share PDF",
                    modifier = Modifier.size(18.dp),
                    tint = DeepSlate
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PortalChip(label = "GST Tax Invoice", selected = !isForm16A, onClick = { isForm16A = false })
            PortalChip(label = "TDS Form 16A", selected = isForm16A, onClick = { isForm16A = true })
        }

        if (isGeneratingPdf.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = TruckOrange)
        }

        if (!isForm16A) {
            Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        GstinMetaCol("Invoice No", doc.invoiceNumber, DeepSlate)
                        GstinMetaCol("Date", doc.invoiceDate, DeepSlate)
                        GstinMetaCol("Ack No", doc.ackNumber, DeepSlate)
                    }
                    Text("NIC E-INVOICE IRN", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            doc.irnHash,
                            modifier = Modifier.weight(1f),
                            color = DeepSlate,
                            fontSize = 10.sp,
                            fontFamily = JetBrainsMonoFamily,
                            maxLines = 2
                        )
                        Surface(shape = RoundedCornerShape(8.dp), color = TruckPeachContainer) {
                            /**
                             * This builds its own Row instead of taking a RowScope receiver, so it fits a slot that
                             * expects a plain composable; the 8dp by 5dp padding is its only inset.
                             */
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon is tinted TruckOrange while the label uses VerifiedAmberText, so the two
                                // take different theme colors.
                                Icon(
                                    imageVector = Icons.Filled.QrCode2,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = TruckOrange
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // labelSmall is read from MaterialTheme when this runs, so the text size follows
                                // whatever theme wraps the screen.
                                Text(
                                    text = "View QR",
                                    color = VerifiedAmberText,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                clipboard.setText(AnnotatedString(doc.irnHash))
                                onShowMessage("IRN copied to clipboard")
                            },
                            shape = RoundedCornerShape(8.dp),
                            color = AppCanvasBg
                        ) {
                            /**
                             * This has the same padded-row shape as the QR content, but with a 13dp icon and DeepSlate for
                             * both icon and text.
                             */
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.ContentCopy,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = DeepSlate
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = "Copy",
                                    color = DeepSlate,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }

            Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                /**
                 * This is the service provider block: a header row, then the name and address, then a row of
                 * three tax identifiers, all inside a 12dp padding.
                 */
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // SpaceBetween on a full-width row pins the caption to the left edge and the
                    // StatusPill to the right; without fillMaxWidth the row would wrap its content and the
                    // two would sit side by side.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "SERVICE PROVIDER (GTA)",
                            color = SlateMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // The arguments are passed by position, as text followed by two theme colors, so
                        // their order must match StatusPill's parameter order.
                        StatusPill(
                            "Active Forward Charge",
                            VerifiedGreenBg,
                            VerifiedGreen
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "ACME FREIGHT CARRIERS",
                        color = DeepSlate,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // SlateBody and bodySmall set the address below the titleSmall name, so the name reads
                    // as the heading.
                    Text(
                        text = "Plot 7, Sample Industrial Estate, Example City, MH - 400001",
                        color = SlateBody,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Row of GSTIN tags
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // With SpaceBetween and three children, the first column sits at the left, the
                        // last at the right, and the leftover width is split evenly into the two gaps; in
                        // a 300dp row with columns 90, 80 and 70dp wide, 60dp is left and each gap is
                        // 30dp.
                        GstinMetaCol("GSTIN", "27AAACT8941K1ZU", DeepSlate)
                        GstinMetaCol("State Code", "27 - Maharashtra", DeepSlate)
                        // Only this value gets TruckOrange; the other two pass DeepSlate as their color
                        // argument.
                        GstinMetaCol("SAC Code", "996511", TruckOrange)
                    }
                }
            }

            Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            GstinMetaCol("CONSIGNOR (RECIPIENT)", doc.consignorName, DeepSlate)
                            GstinMetaCol("GSTIN", doc.consignorGstin, DeepSlate)
                        }
                        Surface(shape = RoundedCornerShape(8.dp), color = SoftBlueTint) {
                            /**
                             * The embedded newline breaks the text after the arrow, so it renders on two lines, and the
                             * monospaced family gives each digit the same width.
                             */
                            Text(
                                text = "27 →\n24",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                color = DeepSlate,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = JetBrainsMonoFamily
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f).padding(start = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            GstinMetaCol("CONSIGNEE", doc.consigneeName, DeepSlate)
                            GstinMetaCol("GSTIN", doc.consigneeGstin, DeepSlate)
                        }
                    }
                    Text(
                        "${doc.vehiclePlate} · ${doc.vehicleType} · ${doc.goodsCategory} · ${doc.distanceKm} km · E-Way Bill ${doc.ewayBillNumber}",
                        color = SlateBody,
                        style = MaterialTheme.typography.bodySmall
                    )
                    HorizontalDivider(color = SlateBorder)
                    AmountLine("Base Freight (SAC 996511)", doc.baseFreight)
                    AmountLine("Loading & Corridor Surcharge", doc.surcharge)
                    AmountLine("Platform Service Fee (${doc.platformFeeModeLabel})", doc.shipperFeeAmount)
                    AmountLine("Total Taxable Value", doc.taxableValue)
                    AmountLine("IGST @ 12%", doc.igstAmount)
                    HorizontalDivider(color = SlateBorder)
                    AmountLine("Total Invoice Value", doc.totalInvoiceValue, TruckOrange)
                }
            }

            Surface(shape = RoundedCornerShape(12.dp), color = VerifiedGreenBg.copy(alpha = 0.4f)) {
                /**
                 * Because the inner row is weighted, this row takes the full width it is offered, and
                 * SpaceBetween lands the pill at the right end.
                 */
                Row(
                    modifier = Modifier.padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives this group all the width left after the pill is measured, so long
                    // explanation text wraps here instead of pushing the pill off screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = VerifiedGreen
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The Column stacks the status line over the explanation, so both start at the
                        // same point to the right of the icon.
                        Column {
                            Text(
                                text = "Reverse Charge (RCM): NO",
                                color = DeepSlate,
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(
                                text = "Forward Charge GTA option exercised (12% with ITC)",
                                color = SlateBody,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The newline splits the pill's label onto two lines, which keeps the pill narrow and
                    // leaves more width for the weighted group.
                    StatusPill(
                        "ELIGIBLE\nITC",
                        VerifiedGreenBg,
                        VerifiedGreen
                    )
                }
            }
        } else {
            Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        GstinMetaCol("Certificate No", doc.tdsCertificateNo, DeepSlate)
                        GstinMetaCol("Period", doc.fiscalQuarter, DeepSlate)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        GstinMetaCol("Deductor TAN", doc.deductorTan, DeepSlate)
                        GstinMetaCol("Deductee PAN", doc.deducteePan, DeepSlate)
                        GstinMetaCol("Section", "194C", TruckOrange)
                    }
                    Text("Payer ${doc.consignorName} · Carrier ${doc.carrierName}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider(color = SlateBorder)
                    AmountLine("Gross Freight Paid", doc.baseFreight + doc.surcharge)
                    AmountLine("TDS Deducted", doc.tdsAmount, TruckOrange)
                    AmountLine("Platform Fee (carrier share)", doc.carrierFeeAmount)
                    HorizontalDivider(color = SlateBorder)
                    AmountLine("Net Freight Settled to Wallet", doc.netCarrierPayout, VerifiedGreen)
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = ::openPdf, modifier = Modifier.weight(1f)) {
                /**
                 * This runs in the caller's RowScope, so that Row lays out the icon, the 6dp gap and the label
                 * from left to right; the icon's description is null because the label beside it already names
                 * the action.
                 */
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Open PDF", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = ::sharePdf, modifier = Modifier.weight(1f)) {
                /**
                 * This has the same layout as the open-PDF content, differing only in icon and label, so any
                 * change to spacing or text size must be made in both to keep the pair matching.
                 */
                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Share PDF", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        Button(
            onClick = { downloadPdf(false) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange, contentColor = PureWhite)
        ) {
            /**
             * The label gets weight(1f), taking all the width the caller's row has left after the fixed
             * items. In a 300dp content area, the 18dp icon, 8dp spacer and 16dp trailing icon use 42dp,
             * leaving 258dp for the text and pushing the trailing icon to the right edge. Neither icon
             * sets a tint, so both take Icon's default tint from the surrounding content color.
             */
            Icon(
                imageVector = Icons.Filled.Download,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Download GST Tax Invoice (PDF)",
                modifier = Modifier.weight(1f),
                color = PureWhite,
                style = MaterialTheme.typography.titleSmall
            )
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        Button(
            onClick = { downloadPdf(true) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DeepSlate, contentColor = PureWhite)
        ) {
            /**
             * This mirrors the GST download content with a different leading icon, label and trailing lock
             * icon; the text is forced to PureWhite while the icons keep the surrounding content color.
             */
            Icon(
                imageVector = Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Download TDS Form 16A (PDF)",
                modifier = Modifier.weight(1f),
                color = PureWhite,
                style = MaterialTheme.typography.titleSmall
            )
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { saveAs(false) }, modifier = Modifier.weight(1f)) {
                /**
                 * maxLines = 1 keeps the label on one line, so in a narrow row it is cut off instead of making
                 * the row taller.
                 */
                Icon(
                    imageVector = Icons.Filled.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = DeepSlate
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = "Save Invoice As...",
                    color = DeepSlate,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            OutlinedButton(onClick = { saveAs(true) }, modifier = Modifier.weight(1f)) {
                /**
                 * This matches the invoice save content except for the label, so side-by-side buttons built
                 * from the two line up in size and spacing.
                 */
                Icon(
                    imageVector = Icons.Filled.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = DeepSlate
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = "Save Form 16A As...",
                    color = DeepSlate,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = ::whatsAppPdf, modifier = Modifier.weight(1f)) {
                /**
                 * This builds its own Row, so it works in a plain composable slot; the icon is tinted
                 * VerifiedGreen while the label stays DeepSlate.
                 */
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = VerifiedGreen
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // copy() keeps every attribute of the theme's labelMedium and overrides only the font
                    // weight.
                    Text(
                        text = "WhatsApp PDF",
                        color = DeepSlate,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
            OutlinedButton(onClick = ::emailPdf, modifier = Modifier.weight(1f)) {
                /**
                 * This has the same structure as the chat-share content; only the icon, its tint and the label
                 * differ.
                 */
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Email,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = VerifiedAmberText
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Email / Share PDF",
                        color = DeepSlate,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
        if (profile?.whatsappPhone.isNullOrBlank()) {
            TextButton(onClick = { onOpenSubScreen(SubScreen.WHATSAPP_ALERTS) }) {
                Text("Add a WhatsApp number in WhatsApp Alerts", color = TruckOrange, style = MaterialTheme.typography.labelMedium)
            }
        }

        lastSavedPdf.value?.let { saved ->
            Text(
                "Saved ${saved.fileName} (${(saved.sizeBytes / 1024L).coerceAtLeast(1L)} KB) · ${saved.downloadLocationLabel}",
                color = VerifiedGreen,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Surface(shape = RoundedCornerShape(12.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
            /**
             * Alignment.Top keeps the icon level with the first line of text when the long note wraps onto
             * several lines.
             */
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Filled.VerifiedUser,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SlateMuted
                )
                Spacer(modifier = Modifier.width(8.dp))
                // With no maxLines and no weight, the text is measured against the width left after
                // the icon and spacer, so it wraps within that space.
                Text(
                    text = "Generated in compliance with Rule 48(4) of Central Goods and Services Tax (CGST) Rules, 2017 and Section 194C of the Income Tax Act, 1961. Digitally certified by Acme E-Waybill API Services.",
                    color = SlateBody,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** A small caption over a value: the tax identifiers and document numbers of the invoice. */
@Composable
internal fun GstinMetaCol(label: String, value: String, valueColor: Color) {
    Column {
        Text(text = label, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
        Text(text = value, color = valueColor, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
    }
}

/** One label and rupee amount line of the document preview. */
@Composable
private fun AmountLine(label: String, amount: Long, amountColor: Color = DeepSlate) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = SlateBody, style = MaterialTheme.typography.bodySmall)
        Text("₹${formatInr(amount)}", color = amountColor, style = MaterialTheme.typography.labelLarge)
    }
}
