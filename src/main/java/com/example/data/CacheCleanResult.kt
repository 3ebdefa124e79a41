/*
 * Records one cache cleanup's outcome: what it removed and what storage remains.
 */
package com.example.data

data class CacheCleanResult(
    val freedBytes: Long,
    val deletedFilesCount: Int,
    val clearedImageMemoryCache: Boolean,
    val remainingBreakdown: CacheStorageBreakdown,
    val cleanedAtEpochMs: Long
)
