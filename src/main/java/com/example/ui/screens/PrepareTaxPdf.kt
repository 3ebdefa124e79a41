/*
 * Asks TaxDocumentPdfEngine for a shareable PDF of the tax document, using the Form 16A layout
 * when isForm16A is true.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData

suspend fun prepareTaxPdf(
    context: Context,
    docData: TaxInvoiceDocumentData,
    isForm16A: Boolean
): Result<Pair<Uri, String>> {
    return TaxDocumentPdfEngine.prepareShareablePdf(context, docData, isForm16A)
}
