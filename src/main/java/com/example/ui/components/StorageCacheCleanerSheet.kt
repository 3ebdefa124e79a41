/*
 * The storage and cache cleaner sheet. It measures the app's cache through AppCacheCleaner when it
 * opens, lets the user pick which of the three groups to clear, and shows what the clean freed.
 * It also holds the switch for the automatic sweep of stale temporary files at start-up.
 * cleanStorageCache clears the chosen cache categories through AppCacheCleaner, then publishes the
 * result, the remaining storage breakdown and a summary message through the caller's setters and
 * callback.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AppCacheCleaner
import com.example.data.CacheCleanResult
import com.example.data.CacheStorageBreakdown
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
private fun CacheGroupRow(title: String, bytes: Long, files: Int, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = TruckOrange),
            modifier = Modifier.testTag(tag)
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = DeepSlate, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Text("$files file(s)", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text(AppCacheCleaner.formatStorageSize(bytes), color = DeepSlate, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shown from the account sheet. Messages after a clean go to onShowToast; the sheet stays open
 * with the result until it is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageCacheCleanerSheet(
    onShowToast: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var breakdown by remember { mutableStateOf<CacheStorageBreakdown?>(null) }
    var lastResult by remember { mutableStateOf<CacheCleanResult?>(null) }
    var isCleaning by remember { mutableStateOf(false) }
    var cleanImages by remember { mutableStateOf(true) }
    var cleanTempDocuments by remember { mutableStateOf(true) }
    var cleanOtherCache by remember { mutableStateOf(true) }
    var autoCleanStale by remember { mutableStateOf(AppCacheCleaner.isAutoCleanStaleEnabled(context)) }

    LaunchedEffect(Unit) { breakdown = AppCacheCleaner.inspectCache(context) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = PureWhite
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 22.dp)
                .testTag("storage_cache_cleaner_sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CleaningServices, contentDescription = null, tint = TruckOrange, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Storage & Cache Cleaner", color = DeepSlate, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    val current = breakdown
                    Text(
                        if (current == null) "Measuring cache…"
                        else "Total ${AppCacheCleaner.formatStorageSize(current.totalBytes)} in ${current.totalFilesCount} file(s)" +
                            if (current.lastCleanedEpochMs > 0) " · last cleaned ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(current.lastCleanedEpochMs))}" else "",
                        color = SlateMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("storage_cache_total")
                    )
                }
            }
            HorizontalDivider(color = SlateBorder)
            val b = breakdown ?: CacheStorageBreakdown()
            CacheGroupRow("Image cache", b.imageCacheBytes, b.imageCacheFilesCount, cleanImages, "cache_clean_images") { cleanImages = it }
            CacheGroupRow("Temporary reports & invoices", b.tempDocsBytes, b.tempDocsFilesCount, cleanTempDocuments, "cache_clean_temp_docs") { cleanTempDocuments = it }
            CacheGroupRow("Other cache", b.otherCacheBytes, b.otherCacheFilesCount, cleanOtherCache, "cache_clean_other") { cleanOtherCache = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Auto-clean stale files", color = DeepSlate, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                    Text("Delete temporary reports and invoices older than 3 days at start-up", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                }
                Switch(
                    checked = autoCleanStale,
                    onCheckedChange = {
                        autoCleanStale = it
                        AppCacheCleaner.setAutoCleanStaleEnabled(context, it)
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = TruckOrange)
                )
            }
            lastResult?.let { result ->
                Surface(shape = RoundedCornerShape(12.dp), color = VerifiedGreenBg, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Freed ${AppCacheCleaner.formatStorageSize(result.freedBytes)} · ${result.deletedFilesCount} file(s) deleted" +
                            if (result.clearedImageMemoryCache) " · image memory cache cleared" else "",
                        color = VerifiedGreen,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(12.dp).testTag("storage_cache_result")
                    )
                }
            }
            Button(
                onClick = {
                    scope.launch {
                        cleanStorageCache(
                            context, onShowToast,
                            setIsCleaning = { isCleaning = it },
                            cleanImages = { cleanImages },
                            cleanTempDocuments = { cleanTempDocuments },
                            cleanOtherCache = { cleanOtherCache },
                            setLastResult = { lastResult = it },
                            setBreakdown = { breakdown = it },
                        )
                    }
                },
                enabled = !isCleaning && (cleanImages || cleanTempDocuments || cleanOtherCache),
                colors = ButtonDefaults.buttonColors(containerColor = TruckOrange, disabledContainerColor = TruckPeachContainer),
                modifier = Modifier.fillMaxWidth().testTag("storage_cache_clean_button")
            ) {
                if (isCleaning) CircularProgressIndicator(Modifier.size(18.dp), color = PureWhite, strokeWidth = 2.dp)
                else Text("Clean Selected")
            }
        }
    }
}

private suspend fun cleanStorageCache(
    context: Context,
    onCleanedMessage: (String) -> Unit,
    setIsCleaning: (Boolean) -> Unit,
    cleanImages: () -> Boolean,
    cleanTempDocuments: () -> Boolean,
    cleanOtherCache: () -> Boolean,
    setLastResult: (CacheCleanResult?) -> Unit,
    setBreakdown: (CacheStorageBreakdown) -> Unit,
) {
    setIsCleaning(true)
    // Each category getter is read once, when the clean starts.
    val result = AppCacheCleaner.cleanCache(
        context,
        cleanImages(),
        cleanTempDocuments(),
        cleanOtherCache(),
    )
    setLastResult(result)
    // The remaining breakdown comes from the clean result, not from a new scan.
    setBreakdown(result.remainingBreakdown)
    setIsCleaning(false)
    // The message is sent only after the cleaning flag has been cleared.
    onCleanedMessage(
        "Cache cleaned: freed ${AppCacheCleaner.formatStorageSize(result.freedBytes)} " +
            "(${result.deletedFilesCount} temporary file(s)).",
    )
}
