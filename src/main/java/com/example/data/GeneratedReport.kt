/*
 * Holds a finished report in memory and derives its row count and export file name.
 */
package com.example.data

/** A fully-assembled, in-memory report. */
data class GeneratedReport(
    val scope: ReportUserScope,
    val title: String,
    val subtitle: String,
    val generatedBy: String,
    val generatedAtLabel: String,
    val fileBaseName: String,
    val kpis: List<ReportKpi>,
    val sheets: List<ReportSheet>
) {
    /**
     * Counts rows across all sheets and is recomputed on each access.
     */
    val totalDataRows: Int get() = sheets.sumOf { it.rows.size }
    /**
     * Base "fleet" with extension "csv" gives "fleet.csv".
     */
    fun suggestedFileName(format: ExportFormat) = "$fileBaseName.${format.extension}"
}
