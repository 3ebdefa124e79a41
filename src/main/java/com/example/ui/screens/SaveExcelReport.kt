/*
 * Writes a report as an XLSX workbook to a chosen Uri off the main thread, then clears the
 * exporting flag and reports the outcome through onShowMessage.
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

private suspend fun saveExcelReport(
    context: Context,
    uri: Uri,
    report: GeneratedReport,
    isExporting: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    strings: AppStrings
) {
    // The write runs on the IO dispatcher; this function suspends until it completes and returns a
    // Result.
    val result = withContext(Dispatchers.IO) {
        ReportExportEngine.writeReportToUri(
            context = context,
            uri = uri,
            report = report,
            format = ExportFormat.EXCEL_XLSX
        )
    }
    // Reset before messaging, so both outcomes leave the exporting flag false.
    isExporting.value = false
    result
        .onSuccess {
            // Success names the suggested XLSX file; failure uses the localized message, or "Write
            // error" if absent.
            onShowMessage("${strings.exportSavedSuccess}: ${report.suggestedFileName(ExportFormat.EXCEL_XLSX)}")
        }
        .onFailure { error ->
            onShowMessage("${strings.exportFailedPrefix} ${error.localizedMessage ?: "Write error"}")
        }
}
