/*
 * Builds plain-text alert messages from trip, tax-document and KYC records, and hands them, or a
 * PDF, to WhatsApp through Android intents. Both dispatch methods first normalize the phone number
 * and detect which WhatsApp package is installed. They then try a fixed chain of intents and
 * return a WhatsAppDispatchOutcome from the first launch that does not throw. The builders are
 * independent string formatters that use WhatsApp's asterisk markup for bold text. The object
 * holds no mutable state, so its methods can be called in any order.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.example.ui.formatInr
import java.net.URLEncoder
import java.util.Locale

/**
 * Truckwala WhatsApp Communication Engine
 * ----------------------------------------
 * Routes direct text + PDF alerts to WhatsApp / WhatsApp Business.
 * Resolves automatically if WhatsApp is missing using intent selectors,
 * deep-links, and WhatsApp Web fallbacks.
 */
object WhatsAppAlertEngine {

    private const val PKG_WHATSAPP = "com.whatsapp"
    private const val PKG_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

    /**
     * Returns true if the package manager can resolve the given package; any failure counts as not installed.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // Only whether the lookup succeeds matters; the returned PackageInfo is discarded. A
        // missing package throws NameNotFoundException, and catching Throwable folds any other
        // failure into false as well.
        return try {
            // API 33 and later take the flags as a PackageInfoFlags object because the int
            // overload is deprecated there, so older releases use the int form on the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** Returns the installed WhatsApp or WhatsApp Business package name, or null if neither is installed */
    fun detectInstalledWhatsAppPackage(context: Context): String? {
        // A null result makes sendTextAlert and sendPdfToWhatsApp skip their package-targeted
        // steps.
        return when {
            // Plain WhatsApp is tried first, so a device with both apps always gets the consumer
            // package.
            isPackageInstalled(context, PKG_WHATSAPP) -> PKG_WHATSAPP
            isPackageInstalled(context, PKG_WHATSAPP_BUSINESS) -> PKG_WHATSAPP_BUSINESS
            else -> null
        }
    }

    /** Normalizes phone number for deep linking (adds 91 if 10 digits) */
    fun formatDigitsForWaMe(rawPhone: String): String {
        // Strips every non-digit, so "+1 (234) 567-8901" becomes "12345678901" before the length
        // test.
        val digits = rawPhone.filter { it.isDigit() }
        // A 10-digit result gets 91 prefixed, so 1234567890 becomes 911234567890. Results of 11 to
        // 15 digits are kept as they are. Anything shorter, longer or empty gives an empty string,
        // which callers treat as no usable number.
        return when {
            digits.length == 10 -> "91$digits"
            digits.length in 11..15 -> digits
            else -> ""
        }
    }

    // ── TEXT MESSAGE DISPATCH ──────────────────────────────────

    /**
     * Sends text message via WhatsApp deep link or target package.
     */
    fun sendTextAlert(
        context: Context,
        rawPhone: String,
        message: String
    ): WhatsAppDispatchOutcome {
        val waDigits = formatDigitsForWaMe(rawPhone)
        // An unusable number gives an empty display phone, and that empty value is still placed in
        // every outcome.
        val displayPhone = if (waDigits.isNotBlank()) "+$waDigits" else ""
        // Encoding is needed because the text goes into a query parameter; spaces become plus
        // signs and newlines and ampersands are percent-encoded.
        val encodedMessage = URLEncoder.encode(message, "UTF-8")

        // Detected once and reused by the first two steps.
        val targetPackage = detectInstalledWhatsAppPackage(context)

        // 1. Try Direct Native Intent (api.whatsapp.com/send?phone=...&text=...)
        if (targetPackage != null && waDigits.isNotBlank()) {
            // This step needs both an installed package and a usable number. The link opens a chat
            // with that number and the text prefilled, and setPackage keeps it from resolving to a
            // browser.
            val uri = Uri.parse("https://api.whatsapp.com/send?phone=$waDigits&text=$encodedMessage")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(targetPackage)
                // NEW_TASK lets the launch work from a non-activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startActivity throws when nothing handles the intent; runCatching turns that, or any
            // other throw, into false so the next step runs.
            val launched = runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (launched) {
                // The channel reports which app was targeted; launched only means an activity
                // was started, not that a message was sent.
                val channelName = when (targetPackage) {
                    PKG_WHATSAPP_BUSINESS -> "WHATSAPP_BUSINESS"
                    else -> "WHATSAPP"
                }
                return WhatsAppDispatchOutcome(
                    launched = true,
                    channel = channelName,
                    formattedPhone = displayPhone,
                    statusNote = "Opened WhatsApp alert to $displayPhone",
                )
            }
        }

        // 2. Fallback to WhatsApp Intent Selector (Share/Send Text)
        if (targetPackage != null) {
            // Reached when the deep link threw or the number was unusable. With no phone in the
            // intent, the recipient is chosen inside WhatsApp.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
                setPackage(targetPackage)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val launched = runCatching {
                context.startActivity(shareIntent)
                true
            }.getOrDefault(false)
            if (launched) {
                val channelName = if (targetPackage == PKG_WHATSAPP_BUSINESS) "WHATSAPP_BUSINESS" else "WHATSAPP"
                return WhatsAppDispatchOutcome(
                    launched = true,
                    channel = channelName,
                    formattedPhone = displayPhone,
                    statusNote = "Opened WhatsApp contact picker",
                )
            }
        }

        // 3. Fallback to wa.me Universal Link (works for devices without WhatsApp app, opens WhatsApp Web)
        if (waDigits.isNotBlank()) {
            // Reached when no WhatsApp package is installed or both package steps threw. Without
            // setPackage, the system picks whichever app handles the link.
            val webUri = Uri.parse("https://wa.me/$waDigits?text=$encodedMessage")
            val webIntent = Intent(Intent.ACTION_VIEW, webUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val webLaunched = runCatching {
                context.startActivity(webIntent)
                true
            }.getOrDefault(false)
            if (webLaunched) {
                return WhatsAppDispatchOutcome(
                    launched = true,
                    channel = "WHATSAPP_WEB",
                    formattedPhone = displayPhone,
                    statusNote = "Opened WhatsApp Web link for $displayPhone",
                )
            }
        }

        // 4. Ultimate Fallback: Standard Android Share Chooser
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // This last step runs whatever the phone validity, with no target package, so it is
            // the only path when the number is unusable and WhatsApp is absent.
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        val chooserLaunched = runCatching {
            // createChooser forces the system picker even if a default text handler exists.
            context.startActivity(Intent.createChooser(shareIntent, "Send Truckwala WhatsApp Alert"))
            true
        }.getOrDefault(false)

        // This is the only return in sendTextAlert that can report launched false; its channel
        // stays SHARE_SHEET either way.
        return WhatsAppDispatchOutcome(
            launched = chooserLaunched,
            channel = "SHARE_SHEET",
            formattedPhone = displayPhone,
            statusNote = if (chooserLaunched) "Opened Android Share Sheet for WhatsApp alert" else "Unable to open WhatsApp on this device",
        )
    }

    // ── PDF ATTACHMENT DISPATCH ──────────────────────────────────

    /**
     * Shares or launches PDF attachment directly to WhatsApp.
     */
    fun sendPdfToWhatsApp(
        context: Context,
        pdfUri: Uri,
        caption: String,
        rawPhone: String = ""
    ): WhatsAppDispatchOutcome {
        // rawPhone defaults to empty, which leaves waDigits and displayPhone empty. Here the
        // number is only reported back in the outcome and never used to build an intent.
        val waDigits = formatDigitsForWaMe(rawPhone)
        val displayPhone = if (waDigits.isNotBlank()) "+$waDigits" else ""
        val targetPackage = detectInstalledWhatsAppPackage(context)

        // Direct Package Dispatch
        if (targetPackage != null) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                // The PDF travels as EXTRA_STREAM and the caption as EXTRA_TEXT on the same
                // intent.
                putExtra(Intent.EXTRA_STREAM, pdfUri)
                putExtra(Intent.EXTRA_TEXT, caption)
                setPackage(targetPackage)
                // Grants the receiving app temporary read access to pdfUri, which a content URI
                // owned by this app needs before another app can open it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val launched = runCatching {
                context.startActivity(shareIntent)
                true
            }.getOrDefault(false)
            if (launched) {
                val channelName = if (targetPackage == PKG_WHATSAPP_BUSINESS) "WHATSAPP_BUSINESS" else "WHATSAPP"
                return WhatsAppDispatchOutcome(
                    launched = true,
                    channel = channelName,
                    formattedPhone = displayPhone,
                    statusNote = "Attached PDF directly to WhatsApp",
                )
            }
        }

        // Standard Share Sheet
        val chooserIntent = Intent(Intent.ACTION_SEND).apply {
            // Same payload without a target package, shown in a chooser. Reached when neither
            // WhatsApp app is installed or the direct launch threw.
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, pdfUri)
            putExtra(Intent.EXTRA_TEXT, caption)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val launched = runCatching {
            context.startActivity(Intent.createChooser(chooserIntent, "Share PDF via WhatsApp"))
            true
        }.getOrDefault(false)

        // launched mirrors whether the chooser launched.
        return WhatsAppDispatchOutcome(
            launched = launched,
            channel = "SHARE_SHEET",
            formattedPhone = displayPhone,
            statusNote = if (launched) "Opened Share Sheet with PDF attached" else "Unable to share PDF",
        )
    }

    // ── TRIP & LIFECYCLE FACTORY METHODS ───────────────────────

    /** Booking Dispatch Alert */
    fun buildBookingDispatchMessage(trip: TripRecord): String {
        // Blank plate, carrier or driver fields get placeholder words instead of empty text, so
        // the alert reads as pending rather than missing.
        return buildString {
            appendLine("*TRUCKWALA DISPATCH ALERT*")
            appendLine("Trip: *${trip.tripCode}* (${trip.status})")
            appendLine("Route: ${trip.origin} -> ${trip.destination} (${trip.distanceKm} km)")
            val vehicleLabel = trip.vehicleType
            val plateLabel = trip.vehiclePlate
            appendLine("Vehicle: $vehicleLabel | Plate: ${ if (plateLabel.isNotBlank()) plateLabel else "Assigning" }")
            appendLine("Cargo: ${trip.goodsCategory}")
            val carrierLabel = trip.carrierName
            val driverLabel = trip.driverName
            appendLine("Carrier: ${ if (carrierLabel.isNotBlank()) carrierLabel else "Open Bidding" } | Driver: ${ if (driverLabel.isNotBlank()) driverLabel else "Pending" }")
            appendLine("Spot Fare: Rs.${formatInr(trip.totalFare)} (Wallet Escrow Protected)")
            // The e-Way Bill line is left out entirely when the number is blank.
            if (trip.ewayBillNumber.isNotBlank()) {
                appendLine("e-Way Bill: ${trip.ewayBillNumber}")
            }
            // The last line uses append rather than appendLine, so the message has no trailing
            // newline; every builder below ends the same way.
            append("Track live GPS inside the Truckwala app.")
        }
    }

    /** Live GPS Updates Alert */
    fun buildLiveGpsMessage(
        trip: TripRecord,
        telemetry: LiveVehicleTelemetry?,
        remainingKm: Int?,
        etaLabel: String?
    ): String {
        return buildString {
            appendLine("*TRUCKWALA LIVE GPS UPDATE*")
            appendLine("Trip: *${trip.tripCode}*")
            appendLine("Route: ${trip.origin} -> ${trip.destination}")
            // Telemetry values win when present and non-blank. A null telemetry or a blank field
            // falls back to the trip's own plate or driver.
            val vehicleLabel = telemetry?.vehiclePlate?.takeIf { it.isNotBlank() } ?: trip.vehiclePlate
            val driverLabel = telemetry?.driverName?.takeIf { it.isNotBlank() } ?: trip.driverName
            appendLine("Vehicle: $vehicleLabel | Driver: $driverLabel")
            // Without telemetry, the location, speed, ETA and map link are all replaced by a
            // single standby line.
            if (telemetry != null) {
                appendLine("Location: ${telemetry.locationLabel}")
                // toInt truncates, so 42.9 km/h shows as 42 and an accuracy of 7.8 m shows as 7.
                appendLine("Speed: ${telemetry.speedKmh.toInt()} km/h | Accuracy: +/-${telemetry.accuracyMeters.toInt()}m")
                // The ETA line needs both values; if either is null, the line is dropped.
                if (remainingKm != null && etaLabel != null) {
                    appendLine("Remaining: $remainingKm km | ETA: $etaLabel")
                }
                // Fixed locale keeps a dot decimal separator so the map link stays valid
                val latStr = String.format(Locale.ROOT, "%.6f", telemetry.latitude)
                val lngStr = String.format(Locale.ROOT, "%.6f", telemetry.longitude)
                // Six fixed decimals pad or round the coordinates, so a latitude of 28.6139 prints
                // as 28.613900.
                append("Google Maps Live Pin: https://maps.google.com/?q=$latStr,$lngStr")
            } else {
                append("GPS transmitter standby — open Truckwala Live Track to start live Driver/Vehicle GPS sharing.")
            }
        }
    }

    /** POD Handover + Escrow Settlement Alert */
    fun buildPodSettlementMessage(trip: TripRecord): String {
        return buildString {
            appendLine("*TRUCKWALA POD & WALLET SETTLEMENT*")
            appendLine("Trip: *${trip.tripCode}*")
            appendLine("Route: ${trip.origin} -> ${trip.destination}")
            // The booleans podSubmitted and escrowReleased choose fixed status phrases, and the
            // fare is shown in both escrow states.
            appendLine("POD Handover Status: ${if (trip.podSubmitted) "VERIFIED & SIGNED" else "AWAITING HANDOVER"}")
            appendLine("Escrow Settlement: ${if (trip.escrowReleased) "CREDITED TO WALLET" else "LOCKED IN ESCROW"} (Rs.${formatInr(trip.totalFare)})")
            val ewayBill = trip.ewayBillNumber
            // A blank e-Way Bill shows Pending here, whereas the booking message drops the line.
            appendLine("e-Way Bill: ${if (ewayBill.isNotBlank()) ewayBill else "Pending"}")
            append("GST Invoice & Form 16A PDF available in Truckwala Tax Desk.")
        }
    }

    /** GST Invoice / Form 16A Tax Automation Alerts */
    fun buildTaxDocumentMessage(data: TaxInvoiceDocumentData, isForm16A: Boolean): String {
        return buildString {
            // isForm16A picks between two separate layouts built from the same
            // TaxInvoiceDocumentData; only the fields of the chosen layout are read.
            if (isForm16A) {
                appendLine("*TRUCKWALA TDS FORM 16A (SEC 194C)*")
                appendLine("Certificate: *${data.tdsCertificateNo}* (${data.fiscalQuarter})")
                appendLine("Trip: ${data.tripCode} | Gross Freight: Rs.${formatInr(data.baseFreight)}.00")
                appendLine("TDS Deducted (@1%): *Rs.${formatInr(data.tdsAmount)}.00*")
                appendLine("Deductor TAN: ${data.deductorTan} | Deductee PAN: ${data.deducteePan}")
                append("Status: Deposited & TRACES Verified.")
            } else {
                appendLine("*TRUCKWALA GST TAX INVOICE*")
                appendLine("Invoice No: *${data.invoiceNumber}* (${data.invoiceDate})")
                appendLine("Trip: ${data.tripCode} | ${data.origin} -> ${data.destination}")
                appendLine("Total Invoice Value: *Rs.${formatInr(data.totalInvoiceValue)}.00* (incl. 12% IGST)")
                // Only the first 28 characters of irnHash are shown, followed by an ellipsis
                // whatever the hash length.
                appendLine("IRN: ${data.irnHash.take(28)}...")
                append("NIC Live Synced · 100% ITC Eligible.")
            }
        }
    }

    /** KYC Approval / Fraud-Safety Confirmation */
    fun buildKycStatusMessage(kyc: KycVerificationRecord): String {
        return buildString {
            appendLine("*TRUCKWALA KYC FRAUD-SAFETY UPDATE*")
            // role and status are raw API values mapped through fromApi to display labels.
            appendLine("Account Role: ${PortalRole.fromApi(kyc.role).label}")
            // The business name is added in parentheses only when it is non-blank.
            appendLine("Applicant: ${kyc.legalName}${if (kyc.businessName.isNotBlank()) " (${kyc.businessName})" else ""}")
            appendLine("PAN: ${kyc.panNumber} | Aadhaar: ${kyc.aadhaarMasked}")
            val statusLabel = KycStatus.fromApi(kyc.status).label.uppercase()
            appendLine("Status: *$statusLabel* | Risk Score: ${kyc.riskScore}/100")
            // The compliance note line is skipped when reviewNotes is blank.
            if (kyc.reviewNotes.isNotBlank()) {
                appendLine("Compliance Note: ${kyc.reviewNotes}")
            }
            append("Truckwala Fraud Safety Desk.")
        }
    }

    /** Default Registration & Test Alert */
    fun buildTestAlertMessage(displayName: String, role: PortalRole, phone: String): String {
        return buildString {
            appendLine("*TRUCKWALA WHATSAPP ALERTS ACTIVE*")
            appendLine("Partner: $displayName (${role.label})")
            // A blank phone omits the registered-number line. The phone string is shown as given
            // and is not normalized through formatDigitsForWaMe.
            if (phone.isNotBlank()) {
                appendLine("Registered WhatsApp: $phone")
            }
            append("You will receive instant dispatch, Live GPS pins, POD settlement, GST Invoice PDF, and KYC safety alerts here.")
        }
    }
}
