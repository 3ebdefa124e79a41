/*
 * Prepares a shareable PDF of the snapshot on the IO dispatcher while isExporting is true, then
 * opens its URI in a viewer. It tells the user when no viewer exists or preparation failed.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AppAnalysisPdfEngine
import com.example.data.AppAnalysisSnapshot
import com.example.data.TaxDocumentPdfEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun handleOpenPdf(
    isExporting: MutableState<Boolean>,
    context: Context,
    snapshot: AppAnalysisSnapshot,
    onShowMessage: (String) -> Unit
) {
    isExporting.value = true
    val result = withContext(Dispatchers.IO) {
        AppAnalysisPdfEngine.prepareShareablePdf(context, snapshot)
    }
    isExporting.value = false
    // Only the URI of the prepared pair is used here; the file name is discarded.
    result.onSuccess { (uri, _) ->
        val opened = TaxDocumentPdfEngine.openPdfInViewer(context, uri)
        if (!opened) onShowMessage("No PDF viewer installed. Try Download or Share.")
    }.onFailure { onShowMessage(it.localizedMessage ?: "Could not open PDF preview") }
}
