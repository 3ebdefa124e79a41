/*
 * Holds the platform-wide settings read from one Firestore document, covering fees, tax
 * percentage, payment and booking switches, a banner, app-update prompts and maintenance mode.
 * Every property has a default, so Firestore can build an instance even when fields are missing,
 * and updatedAt is filled in by the server on write.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields stored in the document but not declared here are skipped during mapping instead of
 * triggering warnings.
 */
@IgnoreExtraProperties
data class SystemConfig(
    @DocumentId
    val id: String = "global",
    val platformFeePercent: Double = 2.0,
    val platformFeeMode: String = PlatformFeeMode.CARRIER_DEDUCTION.apiValue,
    val platformFeeMinInr: Long = 0L,
    val platformFeeMaxInr: Long = 0L,
    val tdsPercent: Double = 1.0,
    val autoEscrowEnabled: Boolean = true,
    val allowNewBookings: Boolean = true,
    val spotRateLockEnabled: Boolean = true,
    val upiPaymentsEnabled: Boolean = true,
    val merchantUpiId: String = "merchant.payee@example",
    val walletOnlySettlements: Boolean = true,
    val announcementBanner: String = "",
    val latestVersionCode: Int = 1,
    val latestVersionName: String = "1.0",
    /** Optional floor — installs below this must update whenever a newer build exists. */
    val minSupportedVersionCode: Int = 1,
    val updateTitle: String = "",
    val updateReleaseNotes: String = "",
    /** Optional custom download URL. */
    val updateDownloadUrl: String = "",
    /** When true, users must update before continuing whenever a newer build exists. */
    val forceUpdate: Boolean = false,
    val maintenanceMode: Boolean = false,
    val maintenanceTitle: String = "",
    val maintenanceMessage: String = "",
    val maintenanceEta: String = "",
    val updatedBy: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * The check is strictly greater, so equal version codes never count as newer.
     */
    fun hasNewerAppVersion(installedVersionCode: Int): Boolean =
        latestVersionCode > installedVersionCode

    /**
     * A mandatory update needs a newer build first. With latest 5 and min 3, installed 2 gives
     * true, installed 4 gives false unless forceUpdate is set, and installed 5 always gives false.
     */
    fun requiresMandatoryUpdate(installedVersionCode: Int): Boolean =
        hasNewerAppVersion(installedVersionCode) &&
            (forceUpdate || installedVersionCode < minSupportedVersionCode)
}
