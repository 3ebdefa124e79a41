/*
 * Writes the tax document PDF to a URI chosen in the system file picker, using the IO dispatcher,
 * then clears the generating flag and reports the outcome through onShowMessage. A successful save
 * is also kept in lastSavedPdf.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.SavedPdfResult
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** PDF export + save to a chosen folder via the system file picker. */
internal suspend fun Context.saveTaxInvoicePdf(
    uri: Uri,
    docData: TaxInvoiceDocumentData,
    pendingSafIsForm16A: MutableState<Boolean>,
    isGeneratingPdf: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    lastSavedPdf: MutableState<SavedPdfResult?>
) {
    val result = withContext(Dispatchers.IO) {
        TaxDocumentPdfEngine.writePdfToUri(this@saveTaxInvoicePdf, uri, docData, pendingSafIsForm16A.value)
    }
    // The flag is cleared before either branch runs, so it resets on success and on failure alike.
    isGeneratingPdf.value = false
    result.getOrNull()?.let { saved ->
        lastSavedPdf.value = saved
        // Integer division rounds down, so a 500-byte file gives 0, and coerceAtLeast shows it as
        // 1 KB.
        val kb = (saved.sizeBytes / 1024L).coerceAtLeast(1L)
        onShowMessage("Saved ${saved.fileName} ($kb KB) to chosen folder.")
    }
    result.exceptionOrNull()?.let { error ->
        onShowMessage(error.localizedMessage ?: "Failed to save PDF to chosen location.")
    }
}
