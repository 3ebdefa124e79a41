package com.example.ui.screens

import android.content.Context
import com.example.data.SavedPdfResult
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData

/** Builds the tax document PDF and saves it to the device. */
internal fun Context.downloadTaxInvoicePdf(
    docData: TaxInvoiceDocumentData,
    isForm16A: Boolean
): Result<SavedPdfResult> = TaxDocumentPdfEngine.downloadPdfToDevice(this, docData, isForm16A)
