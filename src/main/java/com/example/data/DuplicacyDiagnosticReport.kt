/*
 * Summarizes one duplicate scan over a labelled scope: how many users, trips, loads, bids and
 * return trucks were scanned, how many duplicates of each kind were deleted, and a text log of the
 * deletions.
 */
package com.example.data

data class DuplicacyDiagnosticReport(
    val scopeLabel: String,
    val scannedAtLabel: String,
    val scannedUsersCount: Int = 1,
    val scannedTripsCount: Int = 0,
    val scannedLoadsCount: Int = 0,
    val scannedBidsCount: Int = 0,
    val scannedReturnTrucksCount: Int = 0,
    val duplicateTripsDeleted: Int = 0,
    val duplicateLoadsDeleted: Int = 0,
    val duplicateBidsDeleted: Int = 0,
    val duplicateReturnTrucksDeleted: Int = 0,
    val deletedRecordsLog: List<String> = emptyList()
) {
    /**
     * Recomputed on every read, for example 2 trips, 1 load, 0 bids and 3 return trucks give 6.
     */
    val totalDuplicatesDeleted: Int
        get() = duplicateTripsDeleted + duplicateLoadsDeleted + duplicateBidsDeleted + duplicateReturnTrucksDeleted
}
