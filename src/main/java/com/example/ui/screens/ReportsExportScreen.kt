/*
 * Reports & Export (sub-screen REPORTS): the report scopes the role may take, a preview of the
 * report's KPIs and sheets, saving it as CSV or Excel to a document the user picks, sharing it,
 * each trip's tax invoice, and for admins the admin panel and the app-analysis card.
 *
 * Defines three composable lambdas held as top-level values, so a reports export screen can pass
 * ready-made slot content instead of building it inline. Each lambda is created once and reused on
 * every recomposition. None takes parameters or reads state, so what it shows depends only on
 * theme colours and the caller's MaterialTheme typography. The spacer has a LazyItemScope
 * receiver, so it fits only where lazy list item content is expected.
 *
 * Writes a report as CSV to a chosen Uri off the main thread, then clears the exporting flag and
 * reports the outcome through onShowMessage.
 *
 * Writes a report as an XLSX workbook to a chosen Uri off the main thread, then clears the
 * exporting flag and reports the outcome through onShowMessage.
 *
 * Passes the report and format straight to ReportExportEngine.shareReport on the calling thread
 * and returns its Result unchanged for the caller to check.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.ExportFormat
import com.example.data.GeneratedReport
import com.example.data.LoadItem
import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.data.ReportExportEngine
import com.example.data.ReportUserScope
import com.example.data.ReturnTruckPost
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.UserProfile
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.i18n.AppStrings
import com.example.ui.i18n.LocalAppStrings
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The icon is tinted PureWhite whatever the theme, and its description gives screen readers a
 * label.
 */
val reportsExportBackIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = PureWhite)
    }

val reportsExportAnalysisRow: @Composable (() -> Unit) = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clip comes before background so the orange fill is painted inside the 12dp
                // rounded corners; in the reverse order the fill would keep square corners.
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(TruckOrange),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.PictureAsPdf, contentDescription = "Full App Analysis PDF", modifier = Modifier.size(24.dp), tint = PureWhite) }
                // Weight 1f gives this column the width left after the 44dp tile, the pill and the
                // two 12dp gaps, so long text wraps instead of pushing the pill out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Full App Features & Functionalities Analysis", color = DeepSlate, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold))
                    Text("Admin-only multi-page A4 PDF covering all 11 modules, RBAC, GPS, UPI & policies.", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                }
                StatusPill("ADMIN · PDF", DeepSlate, PureWhite)
            }
        }

val reportsExportSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(16.dp)) }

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

private fun shareReportResult(
    context: Context,
    report: GeneratedReport,
    format: ExportFormat
): Result<Unit> = ReportExportEngine.shareReport(context, report, format)

/**
 * The scopes the role may take, the preview of the report's KPIs and sheets, save as CSV or Excel
 * through the document picker, share through the FileProvider, each trip's tax invoice, and for
 * admins the admin panel and the app-analysis card. onOpenTaxInvoice gets the trip (the shell
 * selects its code and opens TAX_INVOICE); onShowMessage gets the save and share outcomes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportsExportScreen(
    role: PortalRole,
    isAdmin: Boolean,
    initialScope: ReportUserScope?,
    profile: UserProfile?,
    fallbackName: String,
    fallbackMaskedEmail: String,
    globalTrips: List<TripRecord>,
    globalBids: List<CarrierBid>,
    globalLoads: List<LoadItem>,
    globalReturnTrucks: List<ReturnTruckPost>,
    globalUsers: List<ManagedDirectoryUser>,
    globalAuditLogs: List<AuditLogEntry>,
    systemConfig: SystemConfig,
    isPreviewActive: Boolean,
    onBackToTabs: () -> Unit,
    onOpenAdminPanel: () -> Unit,
    onOpenTaxInvoice: (TripRecord) -> Unit,
    onOpenAppAnalysis: () -> Unit = {},
    onShowMessage: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val coroutineScope = rememberCoroutineScope()
    val scopes = remember(role, isAdmin) { ReportUserScope.availableScopes(role, isAdmin) }
    var selectedScope by remember(initialScope, scopes) { mutableStateOf(initialScope?.takeIf { it in scopes } ?: scopes.first()) }
    var shareFormat by remember { mutableStateOf(ExportFormat.EXCEL_XLSX) }
    val isExporting = remember { mutableStateOf(false) }
    val generatedBy = (profile?.displayName?.takeIf { it.isNotBlank() } ?: fallbackName) +
        " (" + (profile?.email?.takeIf { it.isNotBlank() } ?: fallbackMaskedEmail) + ")"
    val report = remember(selectedScope, generatedBy, globalTrips, globalBids, globalLoads, globalReturnTrucks, globalUsers, globalAuditLogs, systemConfig) {
        ReportExportEngine.buildReport(
            selectedScope, generatedBy, globalTrips, globalBids, globalLoads, globalReturnTrucks, globalUsers, globalAuditLogs, systemConfig
        )
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ExportFormat.CSV.mimeType)) { uri ->
        if (uri == null) isExporting.value = false
        else coroutineScope.launch { saveCsvReport(context, uri, report, isExporting, onShowMessage, strings) }
    }
    val excelLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ExportFormat.EXCEL_XLSX.mimeType)) { uri ->
        if (uri == null) isExporting.value = false
        else coroutineScope.launch { saveExcelReport(context, uri, report, isExporting, onShowMessage, strings) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppCanvasBg),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().background(DeepSlate).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBackToTabs, content = reportsExportBackIcon)
                Column(modifier = Modifier.weight(1f)) {
                    Text("Reports & Export", color = PureWhite, style = MaterialTheme.typography.titleMedium)
                    Text("CSV and Excel reports of your portal data", color = SlateBorder, style = MaterialTheme.typography.bodySmall)
                }
                if (isPreviewActive) StatusPill("PLATFORM DATA", TruckOrange, PureWhite)
            }
        }
        item {
            ReportCard("REPORT SCOPE") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    scopes.forEach { s -> PortalChip(s.shortLabel, s == selectedScope) { selectedScope = s } }
                }
                Text(report.title, color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                Text(report.subtitle, color = SlateBody, style = MaterialTheme.typography.bodySmall)
                Text("Generated ${report.generatedAtLabel} by ${report.generatedBy}", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
        item {
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                report.kpis.forEach { kpi ->
                    Surface(shape = RoundedCornerShape(12.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(kpi.label, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
                            Text(kpi.value, color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                            Text(kpi.subtitle, color = SlateBody, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        item {
            ReportCard("EXPORT · ${report.totalDataRows} ROWS") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { isExporting.value = true; csvLauncher.launch(report.suggestedFileName(ExportFormat.CSV)) },
                        enabled = !isExporting.value,
                        colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
                    ) { Text("Save CSV") }
                    Button(
                        onClick = { isExporting.value = true; excelLauncher.launch(report.suggestedFileName(ExportFormat.EXCEL_XLSX)) },
                        enabled = !isExporting.value,
                        colors = ButtonDefaults.buttonColors(containerColor = VerifiedGreen)
                    ) { Text("Save Excel") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    ExportFormat.entries.forEach { f -> PortalChip(f.shortLabel, f == shareFormat) { shareFormat = f } }
                    OutlinedButton(
                        onClick = { shareReportResult(context, report, shareFormat).onFailure { onShowMessage("${strings.exportFailedPrefix} ${it.localizedMessage ?: "Share error"}") } },
                        enabled = !isExporting.value
                    ) { Text("Share", color = SoftBlueText) }
                }
            }
        }
        items(report.sheets, key = { it.name }) { sheet ->
            ReportCard(sheet.name.uppercase()) {
                StatusPill("${sheet.rows.size} ROWS", SoftBlueTint, SoftBlueText)
                Text(sheet.headers.joinToString(" · "), color = DeepSlate, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                if (sheet.rows.isEmpty()) Text("No rows yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                sheet.rows.take(5).forEach { row -> Text(row.joinToString(" · "), color = SlateBody, style = MaterialTheme.typography.bodySmall) }
                if (sheet.rows.size > 5) Text("+${sheet.rows.size - 5} more rows in the export", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (selectedScope != ReportUserScope.ADMIN && globalTrips.isNotEmpty()) {
            item {
                ReportCard("TAX INVOICES") {
                    globalTrips.forEach { trip ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(trip.tripCode, color = DeepSlate, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                Text("${trip.origin} → ${trip.destination} · ₹${formatInr(trip.totalFare)}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                            }
                            StatusPill(trip.status, SoftBlueTint, SoftBlueText)
                            TextButton(onClick = { onOpenTaxInvoice(trip) }) { Text("Invoice", color = TruckOrange) }
                        }
                    }
                }
            }
        }
        if (isAdmin) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(onClick = onOpenAppAnalysis, shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder), content = reportsExportAnalysisRow)
                    OutlinedButton(onClick = onOpenAdminPanel, modifier = Modifier.fillMaxWidth()) { Text("Open Admin Panel", color = DeepSlate) }
                }
            }
        }
        item(content = reportsExportSpacer)
    }
}

@Composable
private fun ReportCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp),
        shape = RoundedCornerShape(14.dp),
        color = PureWhite,
        border = BorderStroke(1.dp, SlateBorder)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            content()
        }
    }
}
