/*
 * Clears the chosen cache categories through AppCacheCleaner, then publishes the result, the
 * remaining storage breakdown and a summary message through the caller's setters and callback.
 */
package com.example.ui.components

import android.content.Context

import com.example.data.AppCacheCleaner
import com.example.data.CacheCleanResult
import com.example.data.CacheStorageBreakdown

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
