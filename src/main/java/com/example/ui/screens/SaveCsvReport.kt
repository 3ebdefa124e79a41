/*
 * Writes a report as CSV to a chosen Uri off the main thread, then clears the exporting flag and
 * reports the outcome through onShowMessage.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.ExportFormat
import com.example.data.GeneratedReport
import com.example.data.ReportExportEngine
import com.example.ui.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCsvReport(
    context: Context,
    uri: Uri,
    report: GeneratedReport,
    isExporting: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    strings: AppStrings
) {
    // The write runs on the IO dispatcher, and the caller resumes only after it finishes and
    // returns a Result.
    val result = withContext(Dispatchers.IO) {
        ReportExportEngine.writeReportToUri(
            context = context,
            uri = uri,
            report = report,
            format = ExportFormat.CSV
        )
    }
    // Cleared before either message, so the flag resets on success and failure alike.
    isExporting.value = false
    result
        .onSuccess {
            // Success names the suggested CSV file; failure uses the error's localized message, or
            // "Write error" when it has none.
            onShowMessage("${strings.exportSavedSuccess}: ${report.suggestedFileName(ExportFormat.CSV)}")
        }
        .onFailure { error ->
            onShowMessage("${strings.exportFailedPrefix} ${error.localizedMessage ?: "Write error"}")
        }
}
