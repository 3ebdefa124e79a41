/*
 * Turns screen actions into repository calls on viewModelScope, reports each outcome as a text
 * message on a snackbar flow, and keeps sub-screen and GPS status in state flows. Live GPS has two
 * paths. startLiveGpsBroadcast cancels any running broadcast, remembers the trip id and stores a
 * long-running loop job in gpsBroadcastJob. pingLiveGpsOnce does a single capture and is guarded
 * by a busy flag. stopLiveGpsBroadcast and onCleared cancel the stored job; stopLiveGpsBroadcast
 * also asks the repository to stop the trip it was given or the one it remembered.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycAccessPolicy
import com.example.data.LiveGpsLocationTracker
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Global ViewModel orchestrating Truckwala's flows.
 */
class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
    private val currentUserId: String,
    private val initialDisplayName: String,
    private val initialRole: String
) : ViewModel() {
    /**
     * Null means no sub-screen is shown; the open methods at the end of the class set it to one
     * fixed value each.
     */
    private val _subScreen = MutableStateFlow<SubScreen?>(null)

    /**
     * Becomes true when a broadcast starts and false in stopLiveGpsBroadcast.
     */
    private val _isBroadcastingGps = MutableStateFlow(false)

    /**
     * Set to true when a ping starts; while it is true, further ping requests return at once.
     */
    private val _isPingingGps = MutableStateFlow(false)

    /**
     * Holds the running broadcast coroutine so that a new start, a stop or onCleared can cancel
     * it, which keeps at most one loop tied to this field.
     */
    private var gpsBroadcastJob: Job? = null

    private val _gpsStatusMessage = MutableStateFlow("GPS idle. Select a trip and start live sharing.")

    /**
     * Kept so stopLiveGpsBroadcast can still stop backend tracking when it is called with a null
     * trip.
     */
    private var broadcastingTripId: String? = null

    /**
     * With no replay and one extra buffer slot, tryEmit never suspends. A message sent while no
     * collector is active is lost, and one sent while the slot is still full is dropped.
     */
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Assigns the driver to the vehicle, or unassigns it when [driver] is null. */
    fun assignDriverToVehicle(vehicle: FleetVehicle, driver: FleetDriver?) {
        // The repository returns a Result, so success and failure are checked one after the other
        // instead of with try/catch.
        viewModelScope.launch {
            val res = repository.assignDriverToVehicle(getCurrentUserId(), vehicle, driver)
            if (res.isSuccess) {
                _snackbarMessages.tryEmit(
                    if (driver == null) {
                        "Unassigned driver from ${vehicle.registrationNumber}."
                    } else {
                        "Assigned ${driver.fullName} to ${vehicle.registrationNumber}."
                    }
                )
            }
            // On failure, shows the exception's localized message, or a fixed fallback when that
            // message is null.
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Driver assignment failed")
            }
        }
    }

    /** Lists an empty return truck once the KYC posting limit allows it. */
    fun postReturnTruck(
        originCity: String,
        destinationCity: String,
        vehicleType: String,
        availableDate: String,
        expectedRate: Long
    ) {
        // Counts the listed return trucks only when the list state is Success. While it is loading
        // or has failed, the count passed to the limit check is 0.
        val tenantCount = (returnTrucksState.value as? UiState.Success)?.data?.size ?: 0
        val notice = KycAccessPolicy.checkPostReturnTruckAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            tenantCount
        )
        // The KYC check runs before launching, so a blocked post never reaches the repository.
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            val res = repository.postReturnTruck(
                getCurrentUserId(),
                originCity,
                destinationCity,
                vehicleType,
                availableDate,
                expectedRate
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Empty return truck listed for $originCity → $destinationCity!")
            }
            res.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not post return truck") }
        }
    }

    /**
     * Starts streaming live GPS for the trip, replacing any broadcast that is already running.
     */
    fun startLiveGpsBroadcast(
        context: Context,
        trip: TripRecord,
        selectedVehicle: FleetVehicle?,
        driverNameOverride: String,
        gpsSource: String
    ) {
        // This check comes before the cancel, so a missing permission leaves any existing
        // broadcast running.
        if (!LiveGpsLocationTracker.hasLocationPermission(context)) {
            _gpsStatusMessage.value = "Location permission is required to stream live GPS."
            _snackbarMessages.tryEmit("Please grant Location permission to broadcast live GPS.")
            return
        }

        // Only the application context is captured, so the long-lived loop does not hold on to the
        // caller's Activity.
        val appContext = context.applicationContext
        val existingJob = gpsBroadcastJob
        // The old loop is cancelled before the new one is launched, so two loops never publish for
        // this ViewModel at once.
        existingJob?.cancel()
        broadcastingTripId = trip.id
        _isBroadcastingGps.value = true
        _gpsStatusMessage.value = "Acquiring live GPS satellite lock..."
        _snackbarMessages.tryEmit("Live GPS tracking started for ${trip.tripCode}.")

        // Takes the first non-blank name from this chain: the override, the vehicle's assigned
        // driver, the loaded profile's display name, the trip's driver, then the initial display
        // name. For example, a blank override with no vehicle and no loaded profile uses
        // trip.driverName.
        val resolvedDriver = driverNameOverride.trim().ifBlank { selectedVehicle?.assignedDriverName?.trim().orEmpty() }
            .ifBlank { profileState.value.let { (it as? UiState.Success)?.data?.displayName?.trim().orEmpty() } }
            .ifBlank { trip.driverName.orEmpty() }
            .ifBlank { initialDisplayName }
        // A missing or blank registration number falls back to the trip's plate; the vehicle type
        // below uses the same rule.
        val resolvedPlate = selectedVehicle?.registrationNumber?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehiclePlate
        val resolvedType = selectedVehicle?.vehicleType?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehicleType

        // These throttle and geocode-cache values are read by the loop through lambdas, so each
        // call sees their current value. They start at 0, null and empty.
        var lastPublishMs = 0L
        var lastGeocodedCoords: Pair<Double, Double>? = null
        var cachedLabel = ""

        gpsBroadcastJob = viewModelScope.launch {
            // The push lambda calls getOrThrow, so a failed upload throws inside the loop instead
            // of being ignored.
            broadcastLiveGpsLoop(
                appContext = appContext,
                pushLocationToBackend = { lat, lng, speed, heading, address, odo ->
                    repository.pushDriverLiveLocation(
                        tripId = trip.id,
                        lat = lat,
                        lng = lng,
                        speedKmh = speed,
                        headingDegrees = heading,
                        gpsSource = gpsSource,
                        driverName = resolvedDriver,
                        vehiclePlate = resolvedPlate,
                        vehicleType = resolvedType,
                        fleetVehicleId = selectedVehicle?.id,
                        readableAddress = address,
                        odometerKm = odo
                    ).getOrThrow()
                },
                lastGeocodedCoordsRef = { lastGeocodedCoords },
                cachedLabelRef = { cachedLabel },
                lastPublishMsRef = { lastPublishMs },
                trip = trip,
                driverDisplayName = resolvedDriver,
                vehiclePlate = resolvedPlate,
                vehicleType = resolvedType,
                gpsSource = gpsSource,
                selectedVehicle = selectedVehicle
            )
        }
    }

    /**
     * Captures and pushes one location for the trip, using the same permission check and name,
     * plate and type resolution as the broadcast, but it does not touch gpsBroadcastJob.
     */
    fun pingLiveGpsOnce(
        context: Context,
        trip: TripRecord,
        selectedVehicle: FleetVehicle?,
        driverNameOverride: String,
        gpsSource: String
    ) {
        if (_isPingingGps.value) return
        if (!LiveGpsLocationTracker.hasLocationPermission(context)) {
            _snackbarMessages.tryEmit("Please grant Location permission to capture GPS location.")
            return
        }

        val appContext = context.applicationContext
        // The flag is set before launching, so a second tap during the capture is rejected by the
        // guard above.
        _isPingingGps.value = true
        _gpsStatusMessage.value = "Capturing real-time GPS coordinates..."

        val resolvedDriver = driverNameOverride.trim()
            .ifBlank { selectedVehicle?.assignedDriverName?.trim().orEmpty() }
            .ifBlank { profileState.value.let { (it as? UiState.Success)?.data?.displayName?.trim().orEmpty() } }
            .ifBlank { trip.driverName.orEmpty() }
            .ifBlank { initialDisplayName }
        val resolvedPlate = selectedVehicle?.registrationNumber?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehiclePlate
        val resolvedType = selectedVehicle?.vehicleType?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehicleType

        viewModelScope.launch {
            pingLiveGpsOnceLoop(
                appContext = appContext,
                pushLocationToBackend = { lat, lng, speed, heading, address, odo ->
                    repository.pushDriverLiveLocation(
                        tripId = trip.id,
                        lat = lat,
                        lng = lng,
                        speedKmh = speed,
                        headingDegrees = heading,
                        gpsSource = gpsSource,
                        driverName = resolvedDriver,
                        vehiclePlate = resolvedPlate,
                        vehicleType = resolvedType,
                        fleetVehicleId = selectedVehicle?.id,
                        readableAddress = address,
                        odometerKm = odo
                    ).getOrThrow()
                },
                trip = trip,
                driverDisplayName = resolvedDriver,
                vehiclePlate = resolvedPlate,
                vehicleType = resolvedType,
                gpsSource = gpsSource,
                selectedVehicle = selectedVehicle
            )
        }
    }

    /**
     * Local state is cleared at once; the repository stop call runs in its own coroutine
     * afterwards.
     */
    fun stopLiveGpsBroadcast(trip: TripRecord?) {
        gpsBroadcastJob?.cancel()
        gpsBroadcastJob = null
        _isBroadcastingGps.value = false
        // Uses the given trip's id when it is not blank, otherwise the remembered id. If both are
        // missing the result is empty and the repository call below is skipped.
        val targetTripId = trip?.id?.takeIf { it.isNotBlank() } ?: broadcastingTripId.orEmpty()
        broadcastingTripId = null
        _gpsStatusMessage.value = "Live GPS broadcast paused."
        if (targetTripId.isNotBlank()) {
            viewModelScope.launch {
                repository.stopLiveGpsBroadcast(targetTripId)
            }
        }
        // This message is shown even when no trip id was found to stop.
        _snackbarMessages.tryEmit("Live GPS broadcast stopped.")
    }

    override fun onCleared() {
        // Cancels the stored broadcast loop before the ViewModel's scope is torn down.
        gpsBroadcastJob?.cancel()
        super.onCleared()
    }

    /**
     * Each open method only sets the sub-screen value; showing that screen is left to whatever
     * collects the state.
     */
    fun openKycScreen() {
        _subScreen.value = SubScreen.KYC_VERIFICATION
    }

    fun openWhatsAppAlertsScreen() {
        _subScreen.value = SubScreen.WHATSAPP_ALERTS
    }

    fun openEmailNotificationsScreen() {
        _subScreen.value = SubScreen.EMAIL_NOTIFICATIONS
    }

}
