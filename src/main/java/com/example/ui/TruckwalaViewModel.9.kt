package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.FleetVehicle
import com.example.data.KycAccessPolicy
import com.example.data.KycRestrictionNotice
import com.example.data.KycStatus
import com.example.data.LoadItem
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.UserRole
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class TruckwalaViewModel : ViewModel() {
    private val repository = TruckwalaRepository()

    // Getting active persistent User ID
    val currentUserId: String = repository.getCurrentUserId()

    private val currentUserEmail = repository.getCurrentUserEmail()

    // Initial display name fallback
    private val initialDisplayName = "Operator (${currentUserId.takeLast(6).uppercase(Locale.ROOT)})"

    private val _submittingLoadId = MutableStateFlow<String?>(null)
    val submittingLoadId: StateFlow<String?> = _submittingLoadId.asStateFlow()

    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    val profileState: StateFlow<UiState<UserProfile>> =
        repository.profileFlow(currentUserId).stateUi()

    val isAdmin: StateFlow<Boolean> =
        repository.isAdminFlow(currentUserId, currentUserEmail).stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5000), false
        )

    /** KYC status used to gate bids, fleet edits, and FASTag top-ups. */
    private fun currentEffectiveKycStatus(): KycStatus {
        val profile = (profileState.value as? UiState.Success)?.data
        return profile?.effectiveKycStatus() ?: KycStatus.UNVERIFIED
    }

    private fun enforceKycLimit(notice: KycRestrictionNotice?): Boolean {
        if (notice == null) return true
        _snackbarMessages.tryEmit(notice.message)
        return false
    }

    // Fleet vehicles of the connected transporter
    val fleetVehiclesState: StateFlow<UiState<List<FleetVehicle>>> =
        profileState.flatMapLatest { state ->
            val currentProfile = (state as? UiState.Success)?.data
            if (currentProfile != null && currentProfile.role == UserRole.TRANSPORTER) {
                repository.fleetVehiclesFlow(currentProfile.transporterId).map { list -> UiState.Success(list) as UiState<List<FleetVehicle>> }
            } else if (state is UiState.Loading) {
                flowOf(UiState.Loading)
            } else {
                flowOf(UiState.Success(emptyList()))
            }
        }.stateIn(viewModelScope, SharingStarted.Lazily, UiState.Success(emptyList()))

    // Profile/Authentication initialization
    init {
        // Create the profile if it doesn't exist yet
        viewModelScope.launch {
            repository.profileFlow(currentUserId).collect { profile ->
                if (profile == null) {
                    // Create a new profile for this device user as Shipper by default
                    // with special role assigned automatically to demo admin emails
                    val defaultName = if (currentUserEmail == "admin@demo.example") "Admin Console" else "Default Rajasthan Shipper"
                    val defaultRole = if (currentUserEmail == "admin@demo.example") UserRole.ADMIN else UserRole.SHIPPER

                    repository.createProfile(
                        userId = currentUserId,
                        displayName = defaultName,
                        mobileNumber = "+919999999999",
                        role = defaultRole,
                        companyName = if (currentUserEmail == "admin@demo.example") "Truckwala Admin Headquarters" else "Demo Associates Transport",
                        bankName = "HDFC Bank",
                        accountNumber = "987654321012",
                        ifscCode = "HDFC0002489",
                        email = currentUserEmail
                    )
                }
            }
        }
    }

    fun initialize(onComplete: () -> Unit) {
        onComplete()
    }

    fun switchRole(newRole: UserRole) {
        val current = (profileState.value as? UiState.Success)?.data
        if (current != null) {
            val updated = current.copy(role = newRole)
            viewModelScope.launch {
                repository.updateProfile(updated)
                _snackbarMessages.tryEmit("Role switched to ${newRole.name}!")
            }
        }
    }

    fun rechargeFastag(amount: Long) {
        if (amount !in 100..500_000) {
            _snackbarMessages.tryEmit("Enter a valid FASTag recharge amount (₹100 – ₹5,00,000).")
            return
        }
        val fastagKycBlock = KycAccessPolicy.checkFastagTopupAllowed(
            isAdmin = isAdmin.value,
            status = currentEffectiveKycStatus(),
            amount = amount
        )
        if (!enforceKycLimit(fastagKycBlock)) return

        viewModelScope.launch {
            repository.rechargeFastagFromWallet(currentUserId, amount)
                .onSuccess {
                    _snackbarMessages.tryEmit("FASTag recharged by ₹${formatInr(amount)} from Truckwala Wallet.")
                }
                .onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "FASTag top-up failed")
                }
        }
    }

    /**
     * Accept or counter a shipper load.
     */
    fun submitLoadAction(
        load: LoadItem,
        bidAmount: Long,
        instantAccept: Boolean,
        assignedTruckPlate: String = "",
        assignedDriverName: String = ""
    ) {
        if (_submittingLoadId.value == load.id) return
        if (bidAmount < 500) {
            _snackbarMessages.tryEmit("Enter a valid bid amount of at least ₹500.")
            return
        }

        val bidKycBlock = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin = isAdmin.value,
            status = currentEffectiveKycStatus(),
            bidAmount = bidAmount
        )
        if (!enforceKycLimit(bidKycBlock)) return

        val profile = (profileState.value as? UiState.Success)?.data
        val operatorName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName

        _submittingLoadId.value = load.id
        viewModelScope.launch {
            try {
                repository.submitLoadBoardBid(
                    userId = currentUserId,
                    transporterName = operatorName,
                    load = load,
                    bidAmount = bidAmount,
                    instantAccept = instantAccept,
                    assignedTruckPlate = assignedTruckPlate,
                    assignedDriverName = assignedDriverName
                ).onSuccess {
                    val plateLabel = assignedTruckPlate.takeIf { it.isNotBlank() }
                        ?.let { " · Truck ${it.uppercase(Locale.ROOT)}" } ?: ""
                    val msg = if (instantAccept) {
                        "Accepted ${load.originCity} → ${load.destinationCity} at ₹${formatInr(bidAmount)}$plateLabel! Synced to Shipper & Admin."
                    } else {
                        "Bid ₹${formatInr(bidAmount)}$plateLabel submitted to ${load.shipperName}."
                    }
                    _snackbarMessages.tryEmit(msg)
                }.onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Bid submission failed")
                }
            } finally {
                if (_submittingLoadId.value == load.id) {
                    _submittingLoadId.value = null
                }
            }
        }
    }

    fun saveFleetVehicle(
        existingId: String?,
        registrationNumber: String,
        vehicleType: String,
        capacityTons: Double,
        modelYear: String,
        status: String,
        gpsEnabled: Boolean,
        fastagLinked: Boolean,
        permitType: String,
        insuranceValidTill: String,
        fitnessValidTill: String,
        currentLocation: String,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        val currentFleetSize = (fleetVehiclesState.value as? UiState.Success)?.data?.size ?: 0
        val fleetKycBlock = KycAccessPolicy.checkAddFleetVehicleAllowed(
            isAdmin = isAdmin.value,
            status = currentEffectiveKycStatus(),
            currentFleetSize = currentFleetSize,
            isEditingExisting = !existingId.isNullOrBlank()
        )
        if (!enforceKycLimit(fleetKycBlock)) {
            onComplete(Result.failure(IllegalStateException(fleetKycBlock?.message ?: "KYC required")))
            return
        }
        viewModelScope.launch {
            val result = repository.saveFleetVehicle(
                userId = currentUserId,
                existingVehicleId = existingId,
                registrationNumber = registrationNumber,
                vehicleType = vehicleType,
                capacityTons = capacityTons,
                modelYear = modelYear,
                status = status,
                gpsEnabled = gpsEnabled,
                fastagLinked = fastagLinked,
                permitType = permitType,
                insuranceValidTill = insuranceValidTill,
                fitnessValidTill = fitnessValidTill,
                currentLocation = currentLocation
            )
            if (result.isSuccess) {
                val plate = registrationNumber.trim().uppercase(Locale.ROOT)
                _snackbarMessages.tryEmit(
                    if (existingId.isNullOrBlank()) "Added truck $plate to your fleet."
                    else "Updated truck $plate details."
                )
            }
            result.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not save truck")
            }
            onComplete(result)
        }
    }

    private companion object

}
