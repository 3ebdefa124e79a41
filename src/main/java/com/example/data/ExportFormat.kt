/*
 * Lists the supported export file types, giving each the file extension, MIME type and menu label
 * needed to save an export.
 */
package com.example.data

enum class ExportFormat(
    val extension: String,
    val mimeType: String,
    val shortLabel: String
) {
    EXCEL_XLSX(
        extension = "xlsx",
        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        shortLabel = "Excel (.xlsx)"
    ),
    CSV(
        extension = "csv",
        mimeType = "text/csv",
        shortLabel = "CSV (.csv)"
    )
}
