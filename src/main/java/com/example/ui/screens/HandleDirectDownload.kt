/*
 * Saves the analysis snapshot as a PDF on the device on the IO dispatcher, with isExporting true
 * while it runs. On success it keeps the result in lastSavedPdf for later sharing and reports the
 * download location.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AppAnalysisPdfEngine
import com.example.data.AppAnalysisSnapshot
import com.example.data.SavedPdfResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun handleDirectDownload(
    isExporting: MutableState<Boolean>,
    context: Context,
    snapshot: AppAnalysisSnapshot,
    onShowMessage: (String) -> Unit,
    lastSavedPdf: MutableState<SavedPdfResult?>
) {
    isExporting.value = true
    val result = withContext(Dispatchers.IO) {
        AppAnalysisPdfEngine.downloadPdfToDevice(context, snapshot)
    }
    isExporting.value = false
    result.onSuccess {
        lastSavedPdf.value = it
        onShowMessage("Downloaded to ${it.downloadLocationLabel}")
    }.onFailure {
        // Uses a fixed message when the failure has no localized message.
        onShowMessage(it.localizedMessage ?: "Could not download App Analysis PDF")
    }
}
