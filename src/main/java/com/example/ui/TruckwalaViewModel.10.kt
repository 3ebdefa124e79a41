/*
 * Turns fleet screen actions on trucks and drivers into repository calls for the current user, and
 * reports each outcome as a one-shot snackbar message. Every action runs in viewModelScope, so
 * pending work is cancelled when the ViewModel is cleared. Saving a driver first checks a KYC
 * policy against the admin flag and the number of drivers already loaded. Only if that check
 * allows it does the save reach the repository.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycAccessPolicy
import com.example.data.TruckwalaRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
) : ViewModel() {

    // Assigned during initialization; read through getCurrentUserId().
    private val currentUserId: String

    // One-shot notifications shown as snackbars.
    private val _snackbarMessages: MutableSharedFlow<String>

    /**
     * Admin flag passed to the KYC policy check in saveFleetDriver.
     */
    private val isAdmin: StateFlow<Boolean>

    /**
     * Loaded driver roster; only its Success state adds a count to the KYC check.
     */
    private val fleetDriversState: StateFlow<UiState<List<FleetDriver>>>

    private companion object

    fun updateFleetVehicleStatus(vehicle: FleetVehicle, newStatus: String) {
        viewModelScope.launch {
            val result = repository.updateFleetVehicleStatus(getCurrentUserId(), vehicle.id, newStatus)
            if (result.isSuccess) {
                // Underscores in the status become spaces, so IN_TRANSIT reads as "IN TRANSIT".
                // tryEmit does not suspend, so whether the message is kept depends on the flow's
                // buffer.
                _snackbarMessages.tryEmit("${vehicle.registrationNumber} marked as ${newStatus.replace('_', ' ')}.")
            }
            // A Result holds either a value or an exception, so exactly one of the two messages is
            // emitted. A null localizedMessage falls back to fixed text.
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to update truck status")
            }
        }
    }

    fun deleteFleetVehicle(vehicle: FleetVehicle) {
        viewModelScope.launch {
            val result = repository.deleteFleetVehicle(getCurrentUserId(), vehicle)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed truck ${vehicle.registrationNumber} from fleet.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not remove truck")
            }
        }
    }

    fun saveFleetDriver(
        existingId: String?,
        fullName: String,
        phoneNumber: String,
        licenseNumber: String,
        licenseExpiry: String,
        experienceYears: Long,
        status: String,
        kycVerified: Boolean,
        homeHub: String,
        onComplete: (Result<Unit>) -> Unit = {},
    ) {
        // The roster size counts as 0 while the state is not Success, for example while still
        // loading, so the limit is judged as if no drivers existed.
        val existingFleetDriversCount = (fleetDriversState.value as? UiState.Success)?.data?.size ?: 0
        // The last argument tells the policy whether this is an edit: a non-blank existingId means
        // an edit, while null or blank means a new driver.
        val limitNotice = KycAccessPolicy.checkAddFleetDriverAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            existingFleetDriversCount,
            !existingId.isNullOrBlank(),
        )
        // When the check refuses, the caller still gets a failure through onComplete, and the
        // repository is never called.
        if (!enforceKycLimit(limitNotice)) {
            onComplete(Result.failure(IllegalStateException(limitNotice?.message ?: "KYC required")))
            return
        }
        viewModelScope.launch {
            val result = repository.saveFleetDriver(
                getCurrentUserId(),
                existingId,
                fullName,
                phoneNumber,
                licenseNumber,
                licenseExpiry,
                experienceYears,
                status,
                kycVerified,
                homeHub,
            )
            // The same blank-id test picks the "added" or "updated" wording; the name is trimmed
            // only for display.
            if (result.isSuccess) {
                _snackbarMessages.tryEmit(
                    if (existingId.isNullOrBlank()) "Added driver ${fullName.trim()} to your roster."
                    else "Updated driver ${fullName.trim()}.",
                )
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not save driver")
            }
            // onComplete runs after the snackbar, once per launch, with the repository's own
            // result on both success and failure.
            onComplete(result)
        }
    }

    fun updateFleetDriverStatus(driver: FleetDriver, newStatus: String) {
        viewModelScope.launch {
            // Mirrors updateFleetVehicleStatus for drivers, with the same underscore-to-space
            // formatting.
            val result = repository.updateFleetDriverStatus(getCurrentUserId(), driver.id, newStatus)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("${driver.fullName} marked as ${newStatus.replace('_', ' ')}.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to update driver status")
            }
        }
    }

    fun deleteFleetDriver(driver: FleetDriver) {
        viewModelScope.launch {
            // Passes the whole driver object, not just its id, to the repository.
            val result = repository.deleteFleetDriver(getCurrentUserId(), driver)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed driver ${driver.fullName} from roster.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not remove driver")
            }
        }
    }

}
