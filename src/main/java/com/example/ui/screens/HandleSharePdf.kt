/*
 * Shares the analysis PDF through a share target with a fixed subject and body. It reuses the file
 * from the last download when lastSavedPdf holds one, and otherwise prepares a new shareable copy
 * on the IO dispatcher.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AppAnalysisPdfEngine
import com.example.data.AppAnalysisSnapshot
import com.example.data.SavedPdfResult
import com.example.data.TaxDocumentPdfEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun handleSharePdf(
    isExporting: MutableState<Boolean>,
    context: Context,
    snapshot: AppAnalysisSnapshot,
    lastSavedPdf: MutableState<SavedPdfResult?>,
    onShowMessage: (String) -> Unit
) {
    isExporting.value = true
    val result = withContext(Dispatchers.IO) {
        // Reuse the last downloaded PDF when there is one
        val saved = lastSavedPdf.value
        if (saved != null) {
            // Wraps the saved URI and name in a successful Result pair, so both branches share one
            // success path below.
            Result.success(saved.shareUri to saved.fileName)
        } else {
            AppAnalysisPdfEngine.prepareShareablePdf(context, snapshot)
        }
    }
    isExporting.value = false
    // fileName is inserted into the body text sent with the share.
    result.onSuccess { (uri, fileName) ->
        val shared = TaxDocumentPdfEngine.sharePdfFile(
            context,
            uri,
            "Acme Freight \u2014 Full App Features & Functionalities Analysis (PDF)",
            "Attached complete multi-page functional & technical analysis of the Acme Freight platform ($fileName)."
        )
        // A false result means no share target accepted the file.
        if (!shared) onShowMessage("No share target available on this device.")
    }.onFailure { onShowMessage(it.localizedMessage ?: "Could not share App Analysis PDF") }
}
