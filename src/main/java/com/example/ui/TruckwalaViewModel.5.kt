/*
 * The view model sends admin and user actions to the repository and reports each outcome as a
 * one-line message on a shared snackbar flow. Most actions first read the isAdmin flag and return
 * silently when it is false. They then launch a coroutine in viewModelScope that waits for a
 * Result from the repository. A success emits a confirmation, and a failure emits the exception's
 * localized message or a fixed fallback. The maintenance toggle reuses the config save path, and
 * the diagnostic run is guarded by a running flag.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.PlatformFeeCalculator
import com.example.data.PlatformFeeMode
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TruckwalaViewModel(
    private val repository: TruckwalaRepository
) : ViewModel() {
    /**
     * Used to block an admin from deleting their own entry, and as the scope of a non-admin
     * duplicacy scan.
     */
    val currentUserId: String
    /**
     * Set only when a diagnostic succeeds, so a failed run leaves the previous report in place.
     */
    private val _diagnosticReport: MutableStateFlow<DuplicacyDiagnosticReport?>
    private val _isRunningDiagnostic: MutableStateFlow<Boolean>
    private val _snackbarMessages: MutableSharedFlow<String>

    /**
     * Read through value at call time, so each action checks admin status once, when it is
     * invoked.
     */
    val isAdmin: StateFlow<Boolean>
    private val systemConfigState: StateFlow<SystemConfig>

    private companion object

    /** Admin-only: remove a managed user from the directory. */
    fun adminDeleteManagedUser(entry: ManagedDirectoryUser, onComplete: (Result<Unit>) -> Unit) {
        if (!isAdmin.value) return
        // Self-deletion is rejected before any repository call, and the error goes both to the
        // snackbar and to onComplete so the caller also sees the failure.
        if (entry.userId == currentUserId) {
            val err = IllegalArgumentException("Cannot delete your own active Admin account.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }
        viewModelScope.launch {
            val result = repository.adminDeleteManagedUser(entry)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed ${entry.displayName} from Truckwala.")
            }
            // This is checked separately from isSuccess, and a Result is either success or
            // failure, so exactly one message is emitted.
            result.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not remove user")
            }
            // The callback runs inside the coroutine, after the snackbar message, so the caller
            // learns the outcome only once the repository call finishes.
            onComplete(result)
        }
    }

    /** Admin-only: override a trip's status, optionally releasing escrow. */
    fun adminOverrideTrip(targetUserId: String, trip: TripRecord, newStatus: String, releaseEscrow: Boolean) {
        if (!isAdmin.value) return
        viewModelScope.launch {
            val o = repository.adminOverrideTrip(targetUserId, trip, newStatus, releaseEscrow)
            if (o.isSuccess) _snackbarMessages.tryEmit("Overrode ${trip.tripCode} to $newStatus.")
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Trip override failed") }
        }
    }

    /**
     * Admin publishes system configuration changes (version launch / maintenance mode / fee policy)
     * and reports the outcome as a snackbar message.
     */
    fun adminSaveSystemConfig(config: SystemConfig) {
        if (!isAdmin.value) return
        // The previous config is captured before launching, so transitions are judged against the
        // state at the moment the save was requested.
        val prev = systemConfigState.value
        val versionLaunch = config.latestVersionCode > prev.latestVersionCode
        viewModelScope.launch {
            val o = repository.adminSaveSystemConfig(config)
            if (o.isSuccess) {
                val label = PlatformFeeMode.fromApi(config.platformFeeMode).shortLabel
                val feePct = PlatformFeeCalculator.formatPercent(config.platformFeePercent)
                val tdsPct = PlatformFeeCalculator.formatPercent(config.tdsPercent)
                // Maintenance transitions take priority over a version launch. For example,
                // enabling maintenance while raising latestVersionCode from 41 to 42 reports only
                // the maintenance message.
                val message = when {
                    !prev.maintenanceMode && config.maintenanceMode ->
                        "Maintenance Mode ENABLED live. Non-admin users are gated & notice emails queued."
                    prev.maintenanceMode && !config.maintenanceMode ->
                        "Maintenance Mode DISABLED. Normal platform access restored for all users."
                    versionLaunch -> {
                        // A blank version name falls back to the code. For example, code 42 with a
                        // blank name gives "App v42 (Build 42)".
                        val versionName = config.latestVersionName.ifBlank { "${config.latestVersionCode}" }
                        "App v$versionName (Build ${config.latestVersionCode}) launched live! In-app alerts & auto-emails triggered."
                    }
                    else -> "Policy synced live: Platform Fee $feePct ($label) · TDS $tdsPct."
                }
                _snackbarMessages.tryEmit(message)
            }
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save system config") }
        }
    }

    /**
     * One-tap maintenance toggle; all other config fields are kept as they are.
     */
    fun adminSetMaintenanceMode(enabled: Boolean) {
        if (!isAdmin.value) return
        val current = systemConfigState.value
        // Asking for the current state does nothing, so no save happens and no message is shown.
        if (current.maintenanceMode == enabled) return
        // Only maintenanceMode changes in the copy. Because prev differs, the save path emits the
        // enabled or disabled message rather than the policy message.
        adminSaveSystemConfig(
            current.copy(
                maintenanceMode = enabled
            )
        )
    }

    /**
     * Runs the duplicacy diagnostic and deletes the duplicates it finds.
     * Admins scan the whole platform; other users scan only their own trips/loads.
     */
    fun runDuplicacyDiagnostic() {
        // The flag is set before launching, so a second call while a run is active returns at
        // once.
        if (_isRunningDiagnostic.value) return
        _isRunningDiagnostic.value = true

        viewModelScope.launch {
            try {
                // Admin status picks the scan scope, and both scopes delete the duplicates they
                // find.
                val result = if (isAdmin.value) {
                    repository.adminDiagnoseAndCleanPlatformDuplicates(autoDeleteDuplicates = true)
                } else {
                    repository.diagnoseAndCleanUserDuplicates(currentUserId, autoDeleteDuplicates = true)
                }

                if (result.isSuccess) {
                    val report = result.getOrThrow()
                    _diagnosticReport.value = report
                    // When nothing is deleted, the scan counts are reported instead. For example,
                    // scanning 12 trips and 5 loads gives "All clear: 0 duplicates across 12 trips
                    // & 5 loads."
                    val message = if (report.totalDuplicatesDeleted > 0) {
                        "Cleaned ${report.totalDuplicatesDeleted} duplicate(s): " +
                                "${report.duplicateTripsDeleted} trips, ${report.duplicateLoadsDeleted} loads, ${report.duplicateBidsDeleted} bids."
                    } else {
                        "All clear: 0 duplicates across ${report.scannedTripsCount} trips & ${report.scannedLoadsCount} loads."
                    }
                    _snackbarMessages.tryEmit(message)
                }
                result.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Duplicacy diagnostic failed")
                }
            } finally {
                // This sits in finally so the flag is cleared even if the repository throws or the
                // coroutine is cancelled. Otherwise the guard above would block every later run.
                _isRunningDiagnostic.value = false
            }
        }
    }

    /** Admin-only: update a marketplace booking's trip status, optionally releasing escrow. */
    fun adminOverrideMarketplaceBooking(booking: MarketplaceLoad, newTripStatus: String, releaseEscrow: Boolean) {
        // Non-admin calls return without any message or repository call, the same as the other
        // admin actions.
        if (!isAdmin.value) return
        viewModelScope.launch {
            val o = repository.adminOverrideMarketplaceBooking(booking, newTripStatus, releaseEscrow)
            if (o.isSuccess) _snackbarMessages.tryEmit("Booking ${booking.tripCode} updated to $newTripStatus.")
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Booking update failed") }
        }
    }
}
