/*
 * Measures and clears the app's cache storage in three groups: the image cache, the temporary
 * report and invoice folders, and everything else under the internal cache root plus the external
 * and code cache directories. inspectCache walks these folders recursively through
 * measureDirectory and measureEntry, and adds Coil's in-memory cache size to the image total.
 * cleanCache takes one breakdown before deleting the selected groups and one after, so the freed
 * bytes come from the difference of the two totals rather than from summed file sizes. A private
 * shared-preferences file holds the stale-cleanup switch and the time of the last clean.
 */
package com.example.data

import android.content.Context
import android.util.Log
import coil.Coil
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppCacheCleaner {

    private const val TAG = "AppCacheCleaner"
    private const val PREFS_NAME = "truckwala_cache_cleaner_prefs"
    private const val KEY_AUTO_CLEAN_STALE = "auto_clean_stale_temp_enabled"
    private const val KEY_LAST_CLEANED_MS = "last_cleaned_epoch_ms"

    private const val IMAGE_CACHE_DIR = "image_cache"
    private const val TEMP_REPORTS_DIR = "reports"
    private const val TEMP_INVOICES_DIR = "invoices"

    /**
     * Age limit for autoCleanStaleTempFilesIfEnabled: 72 h × 60 min × 60 s × 1000 gives
     * 259,200,000 ms.
     */
    private const val STALE_TEMP_MAX_AGE_MS = 72L * 60L * 60L * 1000L // 3 days

    fun isAutoCleanStaleEnabled(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to true, so stale cleanup runs until it is explicitly switched off.
        return prefs.getBoolean(KEY_AUTO_CLEAN_STALE, true)
    }

    fun setAutoCleanStaleEnabled(context: Context, enabled: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_AUTO_CLEAN_STALE, enabled).apply()
    }

    fun getLastCleanedEpochMs(context: Context): Long {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns 0 when no clean has ever been recorded, and inspectCache copies this value into
        // every breakdown.
        return prefs.getLong(KEY_LAST_CLEANED_MS, 0L)
    }

    private fun saveLastCleanedEpochMs(context: Context, epochMs: Long) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_LAST_CLEANED_MS, epochMs).apply()
    }

    suspend fun inspectCache(context: Context): CacheStorageBreakdown = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val internalCacheRoot = appCtx.cacheDir
        val imageCacheDir = File(internalCacheRoot, IMAGE_CACHE_DIR)
        val reportsTempDir = File(internalCacheRoot, TEMP_REPORTS_DIR)
        val invoicesTempDir = File(internalCacheRoot, TEMP_INVOICES_DIR)

        val (diskImageBytes, diskImageFiles) = measureDirectory(imageCacheDir)
        // Uses the bytes Coil currently holds in memory, and treats a missing memory cache or any
        // thrown error as zero.
        val coilMemoryBytes = runCatching {
            Coil.imageLoader(appCtx).memoryCache?.size?.toLong() ?: 0L
        }.getOrDefault(0L)
        val imageBytes = diskImageBytes + coilMemoryBytes
        // The image file count covers only disk files, while imageBytes also includes the memory
        // cache.
        val imageFiles = diskImageFiles

        val (reportBytes, reportFiles) = measureDirectory(reportsTempDir)
        val (invoiceBytes, invoiceFiles) = measureDirectory(invoicesTempDir)
        val tempBytes = reportBytes + invoiceBytes
        val tempFiles = reportFiles + invoiceFiles

        // Compares canonical paths so that a child resolving to one of the known folders is never
        // counted a second time under other.
        val knownPaths = setOf(
            canonicalPathSafe(imageCacheDir),
            canonicalPathSafe(reportsTempDir),
            canonicalPathSafe(invoicesTempDir)
        )
        var otherBytes = 0L
        var otherFiles = 0
        // When listFiles returns null, as for an unreadable root, nothing is added to other.
        internalCacheRoot.listFiles()?.forEach { child ->
            if (canonicalPathSafe(child) in knownPaths) return@forEach
            val (bytes, fileCount) = measureEntry(child)
            otherBytes += bytes
            otherFiles += fileCount
        }

        appCtx.externalCacheDir?.takeIf { it.exists() }?.let { ext ->
            val extPath = canonicalPathSafe(ext)
            val rootPath = canonicalPathSafe(internalCacheRoot)
            // Skips the external cache when it resolves to the internal root, which would
            // otherwise be counted twice.
            if (extPath != rootPath) {
                val (bytes, fileCount) = measureDirectory(ext)
                otherBytes += bytes
                otherFiles += fileCount
            }
        }

        // A thrown error from codeCacheDir is treated like an absent directory and skipped.
        runCatching { appCtx.codeCacheDir }.getOrNull()?.takeIf { it.exists() }?.let { codeCache ->
            val codePath = canonicalPathSafe(codeCache)
            val rootPath = canonicalPathSafe(internalCacheRoot)
            if (codePath != rootPath) {
                val (bytes, fileCount) = measureDirectory(codeCache)
                otherBytes += bytes
                otherFiles += fileCount
            }
        }

        CacheStorageBreakdown(
            imageCacheBytes = imageBytes,
            imageCacheFilesCount = imageFiles,
            tempDocsBytes = tempBytes,
            tempDocsFilesCount = tempFiles,
            otherCacheBytes = otherBytes,
            otherCacheFilesCount = otherFiles,
            lastCleanedEpochMs = getLastCleanedEpochMs(appCtx)
        )
    }

    suspend fun cleanCache(
        context: Context,
        cleanImages: Boolean = true,
        cleanTempDocs: Boolean = true,
        cleanOtherCache: Boolean = true
    ): CacheCleanResult = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        // The snapshot must be taken before any deletion, because freedBytes is computed from it.
        val before = inspectCache(appCtx)
        val internalCacheRoot = appCtx.cacheDir

        var deletedFiles = 0
        var memoryCleared = false

        val imageCacheDir = File(internalCacheRoot, IMAGE_CACHE_DIR)
        val reportsTempDir = File(internalCacheRoot, TEMP_REPORTS_DIR)
        val invoicesTempDir = File(internalCacheRoot, TEMP_INVOICES_DIR)

        if (cleanImages) {
            runCatching {
                val loader = Coil.imageLoader(appCtx)
                loader.memoryCache?.clear()
                loader.diskCache?.clear()
                // Set only when both Coil clear calls return without throwing, while the image
                // folder below is emptied in either case.
                memoryCleared = true
            }.onFailure { err ->
                Log.w(TAG, "Coil cache clear fallback: ${err.message}")
            }
            // Empties the folder but keeps the folder itself, so later writers still find it.
            deletedFiles += clearDirectoryContents(imageCacheDir)
        }

        if (cleanTempDocs) {
            deletedFiles += clearDirectoryContents(reportsTempDir)
            deletedFiles += clearDirectoryContents(invoicesTempDir)
        }

        if (cleanOtherCache) {
            val preserved = setOf(
                canonicalPathSafe(imageCacheDir),
                canonicalPathSafe(reportsTempDir),
                canonicalPathSafe(invoicesTempDir)
            )
            // Unlike the known folders, which are only emptied, other children of the root are
            // removed entirely, directories included.
            internalCacheRoot.listFiles()?.forEach { child ->
                if (canonicalPathSafe(child) in preserved) return@forEach
                deletedFiles += deleteRecursivelyCounting(child)
            }

            appCtx.externalCacheDir?.takeIf { it.exists() }?.let { extCache ->
                val extPath = canonicalPathSafe(extCache)
                val rootPath = canonicalPathSafe(internalCacheRoot)
                if (extPath != rootPath) {
                    // The external and code cache directories are emptied, never removed.
                    deletedFiles += clearDirectoryContents(extCache)
                }
            }

            runCatching { appCtx.codeCacheDir }.getOrNull()?.takeIf { it.exists() }?.let { codeCache ->
                val codePath = canonicalPathSafe(codeCache)
                val rootPath = canonicalPathSafe(internalCacheRoot)
                if (codePath != rootPath) {
                    deletedFiles += clearDirectoryContents(codeCache)
                }
            }
        }

        val now = System.currentTimeMillis()
        // Recorded even when every flag is false and nothing was deleted.
        saveLastCleanedEpochMs(appCtx, now)
        val after = inspectCache(appCtx)

        CacheCleanResult(
            freedBytes = (before.totalBytes - after.totalBytes).coerceAtLeast(0L),
            deletedFilesCount = deletedFiles,
            clearedImageMemoryCache = memoryCleared,
            remainingBreakdown = after,
            cleanedAtEpochMs = now
        )
    }

    /**
     * Returns the number of files deleted, and 0 when the switch is off.
     */
    suspend fun autoCleanStaleTempFilesIfEnabled(context: Context): Int = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        if (!isAutoCleanStaleEnabled(appCtx)) return@withContext 0

        val cutoff = System.currentTimeMillis() - STALE_TEMP_MAX_AGE_MS
        var deleted = 0
        val roots = listOf(
            File(appCtx.cacheDir, TEMP_REPORTS_DIR),
            File(appCtx.cacheDir, TEMP_INVOICES_DIR)
        )

        roots.forEach { root ->
            if (!root.exists() || !root.isDirectory) return@forEach
            val files = root.listFiles() ?: return@forEach
            files.forEach { file ->
                if (!file.isFile) return@forEach
                val lastModified = file.lastModified()
                // Deletes files strictly older than the cutoff. A lastModified of 0, which File
                // returns when the time is unknown, keeps the file. A file exactly at the cutoff
                // is also kept.
                val shouldDelete = lastModified in 1..(cutoff - 1L)
                if (shouldDelete && runCatching { file.delete() }.getOrDefault(false)) {
                    deleted += 1
                }
            }
        }
        deleted
    }

    /**
     * Uses 1024-based units with English digits: 1536 becomes "1.5 KB" and 5,242,880 becomes "5.00
     * MB". Negative input prints as "0 B".
     */
    fun formatStorageSize(bytes: Long): String {
        val safe = bytes.coerceAtLeast(0L)
        return when {
            safe < 1024L -> "$safe B"
            safe < 1024L * 1024L -> String.format(Locale.ENGLISH, "%.1f KB", safe / 1024.0)
            safe < 1024L * 1024L * 1024L -> String.format(Locale.ENGLISH, "%.2f MB", safe / (1024.0 * 1024.0))
            else -> String.format(Locale.ENGLISH, "%.2f GB", safe / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * Returns a byte total and a file count, giving (0, 0) for a missing or unreadable directory.
     */
    private fun measureDirectory(dir: File): Pair<Long, Int> {
        if (!dir.exists()) return 0L to 0
        var bytes = 0L
        var files = 0
        dir.listFiles()?.forEach { child ->
            val (childBytes, childFiles) = measureEntry(child)
            bytes += childBytes
            files += childFiles
        }
        return bytes to files
    }

    /**
     * A directory contributes only the size of its contents, never its own entry size. Each
     * regular file counts as 1.
     */
    private fun measureEntry(file: File): Pair<Long, Int> {
        if (!file.exists()) return 0L to 0
        return if (file.isDirectory) {
            measureDirectory(file)
        } else {
            file.length().coerceAtLeast(0L) to 1
        }
    }

    /**
     * Returns 0 for a missing path or a plain file, so callers can pass any of the fixed cache
     * paths without checking first.
     */
    private fun clearDirectoryContents(dir: File): Int {
        if (!dir.exists() || !dir.isDirectory) return 0
        var deleted = 0
        dir.listFiles()?.forEach { child ->
            deleted += deleteRecursivelyCounting(child)
        }
        return deleted
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs. Only
     * regular files whose delete returns true are counted. Failed deletions are swallowed and
     * simply not counted.
     */
    private fun deleteRecursivelyCounting(target: File): Int {
        if (!target.exists()) return 0
        var deleted = 0
        if (target.isDirectory) {
            target.listFiles()?.forEach { child ->
                deleted += deleteRecursivelyCounting(child)
            }
            runCatching { target.delete() }
        } else {
            if (runCatching { target.delete() }.getOrDefault(false)) {
                deleted += 1
            }
        }
        return deleted
    }

    private fun canonicalPathSafe(file: File): String {
        // Falls back to the absolute path when canonicalization throws, so path comparisons still
        // work without resolving links.
        return runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
    }
}
