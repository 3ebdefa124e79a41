/*
 * Makes the same pass-through call to TaxDocumentPdfEngine.prepareShareablePdf as the email
 * variant, returning its Result of a Uri and a String.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData

internal fun Context.prepareWhatsAppSharePdf(
    docData: TaxInvoiceDocumentData,
    isForm16A: Boolean
): Result<Pair<Uri, String>> = TaxDocumentPdfEngine.prepareShareablePdf(this, docData, isForm16A)
