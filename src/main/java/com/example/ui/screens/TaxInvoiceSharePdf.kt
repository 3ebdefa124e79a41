/*
 * Passes straight through to TaxDocumentPdfEngine.prepareShareablePdf and returns its Result of a
 * Uri and a String, for the email and the WhatsApp share alike.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData

internal fun Context.prepareShareableTaxPdf(
    docData: TaxInvoiceDocumentData,
    isForm16A: Boolean
): Result<Pair<Uri, String>> = TaxDocumentPdfEngine.prepareShareablePdf(this, docData, isForm16A)
