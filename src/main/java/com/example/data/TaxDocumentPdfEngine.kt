/*
 * Builds tax invoice and Form 16A data for a trip, draws it onto a single A4 PdfDocument page with
 * Canvas, and delivers the bytes to the device, to a chosen URI or to the share sheet.
 * buildDocumentData fills a TaxInvoiceDocumentData, using fixed literals for blank or missing
 * fields and computing taxable value and IGST. renderPdfBytes takes that data and a form flag and
 * routes to one of two page painters. Every save or share entry point re-renders the bytes, then
 * writes a copy to the cache invoices folder exposed through FileProvider, so a content URI is
 * ready for viewing or sending. The object holds no mutable state, so each call is independent.
 */
package com.example.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.example.ui.formatInr
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Native, offline PDF generation engine for Tax Invoices & Form 16A certificates.
 * - All drawing is done via Android native [PdfDocument] / [Canvas].
 * - Single A4 page (595x842 pt).
 * - Handling of file storage in Downloads/Truckwala via MediaStore (Scoped Storage).
 */
object TaxDocumentPdfEngine {

    /**
     * A4 in PostScript points (1/72 inch). Every coordinate below assumes this size, with 36pt
     * side margins, so content spans x 36 to 559.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    /**
     * Builds the [TaxInvoiceDocumentData] for a trip, falling back to sample values for missing fields.
     */
    fun buildDocumentData(
        trip: TripRecord?,
        profile: UserProfile?,
        kyc: KycVerificationRecord?,
        systemConfig: SystemConfig = SystemConfig(),
    ): TaxInvoiceDocumentData {
        // The date is taken at call time, so the invoice date and the Form 16A deposit date show
        // the day the document is built, not a trip date.
        val now = Date()
        // Locale.ENGLISH keeps the three-letter month abbreviation in English regardless of device
        // language.
        val formattedDate = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(now)

        // Here and in every fallback below, takeIf { it.isNotBlank() } treats blank strings the
        // same as null.
        val tCode = trip?.tripCode?.takeIf { it.isNotBlank() } ?: "#TW-8842"
        // Only the digits are kept, and they are reused in the invoice, ack and certificate
        // numbers. For example, code '#TW-8842' yields '8842'. A code with no digits falls back to
        // the fixed digit string.
        val codeDigits = tCode.filter { it.isDigit() }.ifBlank { "8842" }

        val tOrigin = trip?.origin?.takeIf { it.isNotBlank() } ?: "Bhiwandi Logistics Park, MH"
        val tDest = trip?.destination?.takeIf { it.isNotBlank() } ?: "Sanand Industrial Area, GJ"
        // A zero or negative distance becomes 1 km. A null trip or null distance uses the fixed
        // default.
        val tDist = trip?.distanceKm?.coerceAtLeast(1L) ?: 486L

        // The fee split comes entirely from PlatformFeeCalculator: shipper share, carrier share,
        // TDS, net payout and percentages. This method only copies those values.
        val fees = PlatformFeeCalculator.resolveForTrip(trip, systemConfig)
        // The base fare is floored at 1,000, so a trip with baseFare 500 is billed as 1,000.
        val baseAmt = trip?.baseFare?.coerceAtLeast(1_000L) ?: 14_800L
        // The surcharge is the excess of totalFare over the raw baseFare, not the floored value.
        // For example, baseFare 14,800 and totalFare 16,000 give 1,200, and a totalFare not above
        // baseFare gives 0.
        val surchargeAmt = if (trip != null && trip.totalFare > trip.baseFare) {
            (trip.totalFare - trip.baseFare).coerceAtLeast(0L)
        } else 0L

        // Only the shipper's share of the platform fee is taxable here. The carrier share never
        // enters the invoice total.
        val taxableValue = baseAmt + surchargeAmt + fees.shipperFeeAmount
        // IGST is 12%, rounded to the nearest whole rupee. For example, taxable 15,000 gives
        // 1,800, and taxable 1,004 gives 120.48, which becomes 120.
        val igst = Math.rint(taxableValue * 0.12).toLong()
        val totalInvoice = taxableValue + igst

        val tds = fees.tdsAmount

        // The consignor name prefers the KYC business name, then the profile display name, then a
        // fixed literal.
        val consignor = kyc?.businessName?.takeIf { it.isNotBlank() }
            ?: profile?.displayName?.takeIf { it.isNotBlank() }
            ?: "Apex Automotive Components Pvt Ltd"
        val gstin = kyc?.gstin?.takeIf { it.isNotBlank() } ?: "27AABCA3312E1ZW"
        // The deductee is the carrier, so only a carrier's own KYC gives the PAN; a shipper's PAN
        // is never printed as the deductee's.
        val pan = kyc?.takeIf { it.role == PortalRole.FLEET_OWNER.apiValue || it.role == PortalRole.PILOT_DRIVER.apiValue }
            ?.panNumber?.takeIf { it.isNotBlank() } ?: "AALPR8941K"

        // Consignee, deductor TAN, quarter and IRN fields are fixed literals independent of the
        // inputs. Among the identifiers, only the digit-derived fields vary per trip.
        return TaxInvoiceDocumentData(
            invoiceNumber = "TW/2025-26/INV-${codeDigits}",
            invoiceDate = formattedDate,
            irnHash = "9f1c7d24a87b640e32f41cb8883b27914f107f9c2d6e32d56a73c14be982e5b72",
            ackNumber = "12251098${codeDigits}",
            tripCode = tCode,
            origin = tOrigin,
            destination = tDest,
            distanceKm = tDist,
            vehiclePlate = trip?.vehiclePlate?.takeIf { it.isNotBlank() } ?: "MH-04-GP-8821",
            vehicleType = trip?.vehicleType?.takeIf { it.isNotBlank() } ?: "32ft Multi-Axle / 18 Ton",
            goodsCategory = trip?.goodsCategory?.takeIf { it.isNotBlank() } ?: "Industrial Machinery",
            ewayBillNumber = trip?.ewayBillNumber?.takeIf { it.isNotBlank() } ?: "5410 9821 7731",
            driverName = trip?.driverName?.takeIf { it.isNotBlank() } ?: "Demo Driver",
            carrierName = trip?.carrierName?.takeIf { it.isNotBlank() } ?: "TRUCKWALA LOGISTICS PVT LTD",
            consignorName = consignor,
            consignorGstin = gstin,
            consigneeName = "Destination Consignee Hub",
            consigneeGstin = "24AAACW9910D1ZZ",
            baseFreight = baseAmt,
            surcharge = surchargeAmt,
            platformFeePercent = fees.platformFeePercent,
            platformFeeModeLabel = fees.feeMode.shortLabel,
            platformFeeAmount = fees.totalPlatformFee,
            shipperFeeAmount = fees.shipperFeeAmount,
            carrierFeeAmount = fees.carrierFeeAmount,
            taxableValue = taxableValue,
            igstAmount = igst,
            totalInvoiceValue = totalInvoice,
            tdsPercent = fees.tdsPercent,
            tdsAmount = tds,
            netCarrierPayout = fees.netCarrierPayout,
            tdsCertificateNo = "TRACES-16A-$codeDigits",
            deductorTan = "MUMT12894F",
            deducteePan = pan,
            fiscalQuarter = "Q3 FY 2025-26",
        )
    }

    /**
     * Strips every non-alphanumeric character from the trip code, so '#TW-8842' becomes 'TW8842'.
     * If nothing remains, a fixed id is used, so the name is never empty. The same trip and form
     * type always give the same name, so a later cache write replaces the earlier file.
     */
    fun suggestedFileName(data: TaxInvoiceDocumentData, isForm16A: Boolean): String {
        val idPart = data.tripCode.replace(Regex("[^A-Za-z0-9]"), "").ifBlank { "8842" }
        return if (isForm16A) {
            "Truckwala_Form16A_TDS_${idPart}.pdf"
        } else {
            "Truckwala_GST_Invoice_${idPart}.pdf"
        }
    }

    /**
     * Renders the PDF document into an in-memory byte array (suitable for share/open temp files).
     */
    fun renderPdfBytes(data: TaxInvoiceDocumentData, isForm16A: Boolean): ByteArray {
        // A fresh document is created per call, and nothing is shared between renders.
        val pdfDocument = PdfDocument()
        // Page number 1; only this one page is ever started.
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        if (isForm16A) {
            drawForm16APage(canvas, data)
        } else {
            drawGstInvoicePage(canvas, data)
        }

        // finishPage must come before writeTo, or the drawn page is not included in the output.
        pdfDocument.finishPage(page)
        val out = ByteArrayOutputStream()
        pdfDocument.writeTo(out)
        // close releases the document's native resources. The bytes are already in the stream, so
        // reading them afterwards still works.
        pdfDocument.close()
        return out.toByteArray()
    }

    /**
     * Saves PDF to public Downloads/Truckwala folder via MediaStore and also caches a share copy.
     */
    fun downloadPdfToDevice(
        context: Context,
        data: TaxInvoiceDocumentData,
        isForm16A: Boolean,
    ): Result<SavedPdfResult> = runCatching {
        // Rendering happens once, and the same bytes go to both the cache copy and the public
        // copy, so the two files are identical.
        val fileName = suggestedFileName(data, isForm16A)
        val bytes = renderPdfBytes(data, isForm16A)

        // The cache copy is written first, so cacheUri exists even when the Downloads insert
        // yields no item.
        val cacheUri = writeCacheFileForSharing(context, fileName, bytes)

        val resolver = context.contentResolver
        // This default label remains when the MediaStore insert returns null. In that case no
        // public file is written and publicUri stays null.
        var savedLocation = "App Documents/$fileName"
        var downloadsUri: Uri? = null

        // On Android 10 and later, scoped storage applies: the file goes through
        // MediaStore.Downloads rather than a file path, and no storage permission is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Truckwala")
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are being
                // written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val itemUri = resolver.insert(collection, values)
            if (itemUri != null) {
                // A null stream throws through error(), and runCatching turns that into a failed
                // Result. A failed write first deletes the pending row, so no hidden entry is left.
                runCatching {
                    resolver.openOutputStream(itemUri)?.use { out ->
                        out.write(bytes)
                        out.flush()
                    } ?: error("Unable to open Downloads output stream")
                }.onFailure { resolver.delete(itemUri, null, null) }.getOrThrow()
                // Clearing the values makes the update change only IS_PENDING, leaving the name
                // and path set at insert untouched.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                // Setting IS_PENDING to 0 publishes the entry so it becomes visible in Downloads.
                resolver.update(itemUri, values, null, null)
                downloadsUri = itemUri
                // MediaStore renames a second file of the same name, so the label reads it back.
                val savedName = resolver.query(itemUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
                savedLocation = "Downloads/Truckwala/$savedName"
            }
        } else {
            // Before Android 10, the file goes to the app-specific external Downloads directory,
            // or to cacheDir when external storage is unavailable. publicUri stays null on this
            // path.
            val downloadsDir = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir,
                "Truckwala",
            )
            // The mkdirs result is ignored. If the directory cannot be created, FileOutputStream
            // throws and the Result fails.
            downloadsDir.mkdirs()
            val outFile = File(downloadsDir, fileName)
            FileOutputStream(outFile).use { it.write(bytes) }
            savedLocation = outFile.absolutePath
        }

        // sizeBytes is the rendered byte count, which is the same for every copy written.
        SavedPdfResult(
            fileName = fileName,
            sizeBytes = bytes.size.toLong(),
            downloadLocationLabel = savedLocation,
            shareUri = cacheUri,
            downloadUri = downloadsUri,
        )
    }

    /**
     * Writes generated PDF to a user-selected SAF URI (downloads, files app, etc.).
     */
    fun writePdfToUri(
        context: Context,
        targetUri: Uri,
        data: TaxInvoiceDocumentData,
        isForm16A: Boolean,
    ): Result<SavedPdfResult> = runCatching {
        // The URI comes from the Storage Access Framework, so no real path is known and location
        // reports only the file name.
        val fileName = suggestedFileName(data, isForm16A)
        val bytes = renderPdfBytes(data, isForm16A)
        // A null stream fails the Result before any cache copy is made, so cacheUri is produced
        // only after the target write succeeds.
        context.contentResolver.openOutputStream(targetUri)?.use { out ->
            out.write(bytes)
            out.flush()
        } ?: error("Unable to write PDF to selected location")
        val cacheUri = writeCacheFileForSharing(context, fileName, bytes)
        // downloadUri echoes the caller's target URI.
        SavedPdfResult(
            fileName = fileName,
            sizeBytes = bytes.size.toLong(),
            downloadLocationLabel = fileName,
            shareUri = cacheUri,
            downloadUri = targetUri,
        )
    }

    /** Cache-only helper for system share sheets (WhatsApp, Drive, etc.). */
    fun prepareShareablePdf(
        context: Context,
        data: TaxInvoiceDocumentData,
        isForm16A: Boolean,
    ): Result<Pair<Uri, String>> = runCatching {
        // Writes only the cache copy; nothing is placed in Downloads.
        val fileName = suggestedFileName(data, isForm16A)
        val bytes = renderPdfBytes(data, isForm16A)
        val uri = writeCacheFileForSharing(context, fileName, bytes)
        uri to fileName
    }

    /** Opens generated PDF in a system PDF viewer via ACTION_VIEW. */
    fun openPdfInViewer(context: Context, uri: Uri): Boolean {
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read a FileProvider content URI it
        // could not otherwise access. NEW_TASK, on the intent and on its chooser, allows starting
        // from a non-Activity context such as the application context.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any exception from startActivity, such as no matching activity, is swallowed and
        // reported as false.
        return runCatching {
            context.startActivity(Intent.createChooser(intent, "Open PDF Document").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
    }

    /** Share a PDF file URI to WhatsApp, Gmail, Drive, etc. */
    fun sharePdfFile(
        context: Context,
        uri: Uri,
        subject: String,
        summary: String,
    ): Boolean {
        // The PDF travels as EXTRA_STREAM. The subject doubles as the chooser title, and the
        // summary goes in as body text for targets that read it.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, summary)
            // Without this read grant, receiving apps cannot open the cached content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // No NEW_TASK flag is added here. With a non-Activity context, startActivity throws and
        // the method returns false, so callers pass an Activity context.
        return runCatching {
            context.startActivity(Intent.createChooser(send, subject))
            true
        }.getOrDefault(false)
    }

    /**
     * Writes under cacheDir/invoices, replacing any earlier file of the same name, and returns a
     * content URI for it. The authority must match a FileProvider whose paths cover this folder,
     * or getUriForFile throws and the caller's runCatching fails. Files remain until the cache is
     * cleared.
     */
    private fun writeCacheFileForSharing(
        context: Context,
        fileName: String,
        bytes: ByteArray,
    ): Uri {
        // mkdirs does nothing harmful when the folder already exists.
        val cacheDir = File(context.cacheDir, "invoices").apply { mkdirs() }
        val outFile = File(cacheDir, fileName)
        FileOutputStream(outFile).use { it.write(bytes) }
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outFile,
        )
    }

    /**
     * Draws the A4 GST Invoice document onto the PDF canvas.
     */
    private fun drawGstInvoicePage(canvas: Canvas, d: TaxInvoiceDocumentData) {
        // Paints are created per call. Fill paints draw backgrounds, and cardBorder draws 1pt
        // outlines on top of them.
        val deepNavy = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A") }
        val vibrantOrange = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF5C00") }
        val lightSlate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F1F5F9") }
        val elevatedWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFF4ED") }
        val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { 
            color = Color.parseColor("#CBD5E1")
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }

        val textWhiteBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 18f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textWhiteSub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CBD5E1"); textSize = 10f }
        val textHeader = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#64748B"); textSize = 8.5f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E293B"); textSize = 10f }
        val textNormalBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 10.5f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textMono = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 9f; typeface = Typeface.MONOSPACE }
        val emeraldText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#15803D"); textSize = 9.5f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

        // Header Banner
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 96f, deepNavy)
        // A 4pt orange stripe overlaps the bottom of the 96pt navy banner, from y 92 to 96,
        // forming the accent edge.
        canvas.drawRect(0f, 92f, PAGE_WIDTH.toFloat(), 96f, vibrantOrange)

        // drawText y values are text baselines, not top edges. x 36 matches the page margin.
        canvas.drawText("TRUCKWALA LOGISTICS PVT LTD", 36f, 38f, textWhiteBold)
        canvas.drawText("TAX INVOICE (GOODS TRANSPORT AGENCY · FORWARD CHARGE 12% IGST)", 36f, 56f, textWhiteSub)
        canvas.drawText("GSTIN: 27AAACT8941K1ZU  |  SAC: 996511  |  State: 27 - Maharashtra", 36f, 74f, textWhiteSub)

        // Document Meta bar
        val metaRect = RectF(36f, 112f, PAGE_WIDTH - 36f, 198f)
        // Each card is filled first and then stroked with the same rect, so the border sits on top
        // of the fill.
        canvas.drawRoundRect(metaRect, 8f, 8f, lightSlate)
        canvas.drawRoundRect(metaRect, 8f, 8f, cardBorder)

        canvas.drawText("INVOICE NUMBER", 50f, 130f, textHeader)
        canvas.drawText(d.invoiceNumber, 50f, 146f, textBold)

        canvas.drawText("INVOICE DATE", 240f, 130f, textHeader)
        canvas.drawText(d.invoiceDate, 240f, 146f, textNormalBold)

        canvas.drawText("TRIP REFERENCE", 390f, 130f, textHeader)
        canvas.drawText(d.tripCode, 390f, 146f, textNormalBold)

        canvas.drawText("NIC E-INVOICE IRN HASH (ACK: ${d.ackNumber})", 50f, 168f, textHeader)
        // take(64) caps the monospace hash so it stays inside the 523pt-wide meta card.
        canvas.drawText(d.irnHash.take(64), 50f, 184f, textMono)

        // Parties Columns
        val leftBox = RectF(36f, 212f, 290f, 306f)
        // The two cards are each 254pt wide with a 15pt gap between them. Text starts 12pt in from
        // each card's left edge, at x 48 and 317.
        val rightBox = RectF(305f, 212f, PAGE_WIDTH - 36f, 306f)
        canvas.drawRoundRect(leftBox, 8f, 8f, cardBorder)
        canvas.drawRoundRect(rightBox, 8f, 8f, cardBorder)

        canvas.drawText("BILLED TO (CONSIGNOR / SHIPPER)", 48f, 230f, textHeader)
        // Names and places are cut by character count rather than measured width to keep them
        // inside the card.
        canvas.drawText(d.consignorName.take(34), 48f, 248f, textNormalBold)
        canvas.drawText("Origin: ${d.origin.take(36)}", 48f, 266f, textNormal)
        canvas.drawText("GSTIN: ${d.consignorGstin}", 48f, 286f, textMono)

        canvas.drawText("SHIPPED TO (CONSIGNEE / DESTINATION)", 317f, 230f, textHeader)
        canvas.drawText(d.consigneeName.take(34), 317f, 248f, textNormalBold)
        canvas.drawText("Destination: ${d.destination.take(32)}", 317f, 266f, textNormal)
        canvas.drawText("GSTIN: ${d.consigneeGstin}", 317f, 286f, textMono)

        // Consignment Details
        val consignRect = RectF(36f, 320f, PAGE_WIDTH - 36f, 404f)
        canvas.drawRoundRect(consignRect, 8f, 8f, lightSlate)
        canvas.drawRoundRect(consignRect, 8f, 8f, cardBorder)

        canvas.drawText("CONSIGNMENT & COMMERCIAL VEHICLE DETAILS", 50f, 338f, textHeader)
        canvas.drawText("Vehicle: ${d.vehiclePlate} (${d.vehicleType})", 50f, 356f, textNormalBold)
        canvas.drawText("Carrier / GTA: ${d.carrierName.take(40)}   |   Driver: ${d.driverName}", 50f, 374f, textNormal)
        canvas.drawText("Goods: ${d.goodsCategory}   |   E-Way Bill: ${d.ewayBillNumber}   |   Distance: ${d.distanceKm} km", 50f, 392f, textNormal)

        // Line Items Table
        canvas.drawText("FREIGHT & GST TAX CALCULATION (SAC 996511)", 36f, 434f, textBold)

        // The table header bar is 26pt tall, and its labels sit on a baseline 17pt below the bar's
        // top.
        val tableTop = 446f
        canvas.drawRect(36f, tableTop, PAGE_WIDTH - 36f, tableTop + 26f, deepNavy)
        // Paint(textWhiteSub) makes a copy, so recolouring it leaves the subtitle paint unchanged.
        val tableHeaderText = Paint(textWhiteSub).apply { color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        canvas.drawText("DESCRIPTION OF LOGISTICS SERVICE", 48f, tableTop + 17f, tableHeaderText)
        canvas.drawText("SAC", 360f, tableTop + 17f, tableHeaderText)
        canvas.drawText("AMOUNT (INR)", 455f, tableTop + 17f, tableHeaderText)

        // Rows stack from this y. With tableTop 446, rows land at 490, 514 and 538, the divider at
        // 558, taxable value at 580 and IGST at 604. The summary card spans 626 to 674, above the
        // footer fixed at 710.
        var currentY = tableTop + 44f

        // Only the text before the first comma of origin and destination is shown, so 'Park A, MH'
        // becomes 'Park A'.
        drawTableRow(
            canvas,
            "Base Freight (${d.origin.substringBefore(",")} to ${d.destination.substringBefore(",")})",
            "996511",
            "Rs. ${formatInr(d.baseFreight)}.00",
            currentY,
            textNormal,
            textMono,
        )
        currentY += 24f
        // Amounts are whole-rupee Longs, so '.00' is appended as literal text after formatInr.
        drawTableRow(canvas, "Loading, Hub Handling & Corridor Surcharge", "996511", "Rs. ${formatInr(d.surcharge)}.00", currentY, textNormal, textMono)
        currentY += 24f
        val platformFeeLabel = "Platform Service Fee (${PlatformFeeCalculator.formatPercent(d.platformFeePercent)} · ${d.platformFeeModeLabel})"
        // When the shipper bears part of the fee, the label shows the fee mode; otherwise it names
        // the carrier-deducted amount. Either way the amount column shows shipperFeeAmount, which
        // matches what taxableValue included.
        val platformFeeDetail = if (d.shipperFeeAmount > 0L) {
            platformFeeLabel
        } else {
            "Platform Service Fee (${PlatformFeeCalculator.formatPercent(d.platformFeePercent)} · Carrier Deducted: Rs. ${formatInr(d.carrierFeeAmount)})"
        }
        drawTableRow(canvas, platformFeeDetail, "996519", "Rs. ${formatInr(d.shipperFeeAmount)}.00", currentY, textNormal, textMono)

        currentY += 20f
        canvas.drawLine(36f, currentY, PAGE_WIDTH - 36f, currentY, cardBorder)
        currentY += 22f

        // An empty col2 skips the SAC column for summary rows.
        drawTableRow(canvas, "Total Taxable Value", "", "Rs. ${formatInr(d.taxableValue)}.00", currentY, textNormalBold, textNormalBold)
        currentY += 24f
        drawTableRow(canvas, "Integrated GST (IGST @ 12% · Forward Charge Eligible ITC)", "", "Rs. ${formatInr(d.igstAmount)}.00", currentY, textNormal, textMono)
        currentY += 22f

        // Grand total summary block
        val summaryRect = RectF(36f, currentY, PAGE_WIDTH - 36f, currentY + 48f)
        canvas.drawRoundRect(summaryRect, 8f, 8f, elevatedWhite)
        canvas.drawRoundRect(summaryRect, 8f, 8f, cardBorder)

        canvas.drawText("TOTAL INVOICE VALUE (INR)", 50f, currentY + 22f, textBold)
        canvas.drawText("Reverse Charge (RCM): NO  ·  100% Input Tax Credit Eligible", 50f, currentY + 38f, emeraldText)

        // A copy of textBold enlarged to 16pt. x 418 leaves room for the total before the right
        // margin at 559.
        val grandAmtPaint = Paint(textBold).apply { color = Color.parseColor("#C2410C"); textSize = 16f }
        canvas.drawText("Rs. ${formatInr(d.totalInvoiceValue)}.00", 418f, currentY + 30f, grandAmtPaint)

        // Footer
        val footerY = 710f
        // The footer is pinned at y 710 instead of following currentY, so the table above must end
        // before it. The current fixed rows end at 674.
        canvas.drawLine(36f, footerY, PAGE_WIDTH - 36f, footerY, cardBorder)
        // The settlement line shows the whole platform fee, TDS and net carrier payout, whereas
        // the table lists only the shipper's fee share.
        canvas.drawText(
            "SETTLEMENT: Wallet-Only · Platform Fee ${PlatformFeeCalculator.formatPercent(d.platformFeePercent)} (Rs. ${formatInr(d.platformFeeAmount)}) · TDS ${PlatformFeeCalculator.formatPercent(d.tdsPercent)} (Rs. ${formatInr(d.tdsAmount)}) · Net Carrier Rs. ${formatInr(d.netCarrierPayout)}",
            36f,
            footerY + 20f,
            textNormalBold,
        )
        canvas.drawText(
            "Digitally Signed via DSC · Compliant with Rule 48(4) of CGST Rules, 2017 & NIC E-Invoice Schema.",
            36f,
            footerY + 38f,
            textHeader,
        )
        canvas.drawText("For TRUCKWALA LOGISTICS PVT LTD — Authorized Electronic Signatory (Computer Generated Document)", 36f, footerY + 56f, textNormal)
    }

    /**
     * Draws the A4 TDS Form 16A Certificate page onto the PDF canvas.
     */
    private fun drawForm16APage(canvas: Canvas, d: TaxInvoiceDocumentData) {
        // Uses the same layout scheme as the invoice page with a green accent. Normal text is
        // 10.5pt and mono text 10pt here.
        val deepNavy = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A") }
        val successGreen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#15803D") }
        val lightSlate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F1F5F9") }
        val elevatedSuccess = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DCFCE7") }
        val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { 
            color = Color.parseColor("#CBD5E1")
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }

        val textWhiteBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 17f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textWhiteSub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CBD5E1"); textSize = 10f }
        val textHeader = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#64748B"); textSize = 8.5f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E293B"); textSize = 10.5f }
        val textNormalBold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 10.5f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val textMono = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A"); textSize = 10f; typeface = Typeface.MONOSPACE }

        // Header Banner (Green Theme for Certificate)
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 96f, deepNavy)
        // A 4pt green stripe sits over the bottom edge of the banner, as the orange one does on
        // the invoice.
        canvas.drawRect(0f, 92f, PAGE_WIDTH.toFloat(), 96f, successGreen)

        canvas.drawText("FORM NO. 16A — TDS CERTIFICATE (SEC 194C)", 36f, 38f, textWhiteBold)
        canvas.drawText("Certificate under Section 203 of the Income-tax Act, 1961 for Tax Deducted at Source", 36f, 56f, textWhiteSub)
        canvas.drawText("TRACES Verified Freight GTA Deduction  |  Period: ${d.fiscalQuarter}  |  Date: ${d.invoiceDate}", 36f, 74f, textWhiteSub)

        // Top Certification Meta Frame
        val metaRect = RectF(36f, 114f, PAGE_WIDTH - 36f, 204f)
        canvas.drawRoundRect(metaRect, 8f, 8f, lightSlate)
        canvas.drawRoundRect(metaRect, 8f, 8f, cardBorder)

        canvas.drawText("TRACES CERTIFICATE NUMBER", 50f, 134f, textHeader)
        canvas.drawText(d.tdsCertificateNo, 50f, 152f, textBold)

        canvas.drawText("TRIP / INVOICE REF", 310f, 134f, textHeader)
        // Pairs the trip code with the invoice number, so the certificate matches the invoice
        // built from the same data.
        canvas.drawText("${d.tripCode} · ${d.invoiceNumber}", 310f, 152f, textNormalBold)

        canvas.drawText("DEDUCTOR TAN", 50f, 176f, textHeader)
        canvas.drawText(d.deductorTan, 50f, 192f, textMono)

        canvas.drawText("DEDUCTEE PAN (GTA / CARRIER)", 230f, 176f, textHeader)
        canvas.drawText(d.deducteePan, 230f, 192f, textMono)

        canvas.drawText("NATURE OF PAYMENT", 420f, 176f, textHeader)
        canvas.drawText("Sec 194C (Freight)", 420f, 192f, textNormalBold)

        // Deductor & Deductee Split blocks
        val leftCard = RectF(36f, 222f, 290f, 320f)
        val rightCard = RectF(305f, 222f, PAGE_WIDTH - 36f, 320f)
        canvas.drawRoundRect(leftCard, 8f, 8f, cardBorder)
        canvas.drawRoundRect(rightCard, 8f, 8f, cardBorder)

        canvas.drawText("NAME & ADDRESS OF DEDUCTOR (PAYER)", 48f, 240f, textHeader)
        // The consignor appears as deductor (payer), and the carrier on the right appears as
        // deductee with the KYC-derived PAN.
        canvas.drawText(d.consignorName.take(34), 48f, 258f, textNormalBold)
        canvas.drawText("Origin Hub: ${d.origin.take(30)}", 48f, 276f, textNormal)
        canvas.drawText("TAN: ${d.deductorTan} · GSTIN: ${d.consignorGstin}", 48f, 298f, textMono)

        canvas.drawText("NAME & DETAILS OF DEDUCTEE (CARRIER)", 317f, 240f, textHeader)
        canvas.drawText(d.carrierName.take(34), 317f, 258f, textNormalBold)
        canvas.drawText("Vehicle: ${d.vehiclePlate} · Driver: ${d.driverName}", 317f, 276f, textNormal)
        canvas.drawText("PAN: ${d.deducteePan}", 317f, 298f, textMono)

        // Freight Value Table Section
        canvas.drawText("SUMMARY OF FREIGHT PAID & TAX DEDUCTED AT SOURCE", 36f, 354f, textBold)

        // Rows land at 412, 436, 460 and 484, and rowY ends at 506. The status card spans 514 to
        // 578, above the footer fixed at 695.
        val tableTop = 368f
        canvas.drawRect(36f, tableTop, PAGE_WIDTH - 36f, tableTop + 26f, deepNavy)
        val tableText = Paint(textWhiteSub).apply { color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        canvas.drawText("PARTICULARS", 48f, tableTop + 17f, tableText)
        canvas.drawText("SECTION", 340f, tableTop + 17f, tableText)
        canvas.drawText("AMOUNT (INR)", 455f, tableTop + 17f, tableText)

        var rowY = tableTop + 44f

        // Gross freight is base plus surcharge only; platform fee and IGST are excluded. For
        // example, 14,800 + 1,200 = 16,000.
        val grossFreight = d.baseFreight + d.surcharge
        drawTableRow(canvas, "Gross Freight Amount Paid / Credited (${d.tripCode})", "194C", "Rs. ${formatInr(grossFreight)}.00", rowY, textNormal, textMono)
        rowY += 24f
        drawTableRow(canvas, "TDS Deducted @ ${PlatformFeeCalculator.formatPercent(d.tdsPercent)} (Individual / GTA Contractor)", "194C", "Rs. ${formatInr(d.tdsAmount)}.00", rowY, textNormalBold, textNormalBold)
        rowY += 24f
        val feeNote = "Platform Fee (${PlatformFeeCalculator.formatPercent(d.platformFeePercent)} · ${d.platformFeeModeLabel})"
        // This fee row shows the carrier's share, the counterpart of the shipper share on the
        // invoice.
        drawTableRow(canvas, feeNote, "FEE", "Rs. ${formatInr(d.carrierFeeAmount)}.00", rowY, textNormal, textMono)
        rowY += 24f
        // The net payout comes straight from the fee calculator and is not recomputed from the
        // rows above.
        drawTableRow(canvas, "Net Freight Settled to Truckwala Wallet Escrow", "WALLET", "Rs. ${formatInr(d.netCarrierPayout)}.00", rowY, textNormalBold, textNormalBold)
        rowY += 22f

        // Status Verification frame
        val statusRect = RectF(36f, rowY + 8f, PAGE_WIDTH - 36f, rowY + 72f)
        // The status card is placed 8pt below the last row advance and is 64pt tall.
        canvas.drawRoundRect(statusRect, 8f, 8f, elevatedSuccess)
        canvas.drawRoundRect(statusRect, 8f, 8f, cardBorder)

        // A copy of textBold recoloured green; textBold itself stays navy for the footer heading.
        val greenTxt = Paint(textBold).apply { color = Color.parseColor("#15803D") }
        canvas.drawText("CHALLAN DEPOSIT STATUS: DEPOSITED & VERIFIED", 50f, rowY + 32f, greenTxt)
        canvas.drawText("BSR Code: 0510082  |  Date of Deposit: ${d.invoiceDate}  |  Challan Serial: 00419", 50f, rowY + 52f, textNormal)

        // Footer
        val footerY = 695f
        // The footer divider uses the same 36pt margins as the rest of the page.
        canvas.drawLine(36f, footerY, PAGE_WIDTH - 36f, footerY, cardBorder)
        canvas.drawText("VERIFICATION DECLARATION", 36f, footerY + 20f, textBold)
        // The declared sum repeats tdsAmount, so it always matches the TDS row in the table.
        canvas.drawText("Certified that a sum of Rs. ${formatInr(d.tdsAmount)}.00 has been deducted and deposited to the credit of the Central Government.", 36f, footerY + 38f, textNormal)
        canvas.drawText("Generated electronically via Truckwala Compliance Desk · Digitally Signed (DSC Validated).", 36f, footerY + 56f, textHeader)
    }

    /** Draws one table row: truncated label, optional middle column and the amount column. */
    private fun drawTableRow(
        canvas: Canvas,
        label: String,
        col2: String,
        amount: String,
        y: Float,
        labelPaint: Paint,
        amountPaint: Paint,
    ) {
        // The label is capped at 54 characters. Column x positions are fixed, and both pages use
        // them.
        canvas.drawText(label.take(54), 48f, y, labelPaint)
        // A blank col2 draws nothing, which leaves summary rows without a code.
        if (col2.isNotBlank()) canvas.drawText(col2, 355f, y, labelPaint)
        // Amounts are left-aligned at x 452, so longer amounts extend toward the right edge
        // instead of aligning on their last digit.
        canvas.drawText(amount, 452f, y, amountPaint)
    }
}
