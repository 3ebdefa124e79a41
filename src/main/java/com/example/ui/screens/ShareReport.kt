/*
 * Passes the report and format straight to ReportExportEngine.shareReport on the calling thread
 * and returns its Result unchanged for the caller to check.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.ExportFormat
import com.example.data.GeneratedReport
import com.example.data.ReportExportEngine

private fun shareReportResult(
    context: Context,
    report: GeneratedReport,
    format: ExportFormat
): Result<Unit> = ReportExportEngine.shareReport(context, report, format)
