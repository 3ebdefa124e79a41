/*
 * Per-category cache sizes and file counts, defaulting to zero, with totals computed across the
 * categories.
 */
package com.example.data

data class CacheStorageBreakdown(
    val imageCacheBytes: Long = 0L,
    val imageCacheFilesCount: Int = 0,
    val tempDocsBytes: Long = 0L,
    val tempDocsFilesCount: Int = 0,
    val otherCacheBytes: Long = 0L,
    val otherCacheFilesCount: Int = 0,
    val lastCleanedEpochMs: Long = 0L
) {
    /**
     * Recomputed on each read; a negative sum becomes zero.
     */
    val totalBytes: Long
        get() = (imageCacheBytes + tempDocsBytes + otherCacheBytes).coerceAtLeast(0L)

    /**
     * Clamps the same way as totalBytes, but for file counts.
     */
    val totalFilesCount: Int
        get() = (imageCacheFilesCount + tempDocsFilesCount + otherCacheFilesCount).coerceAtLeast(0)
}
