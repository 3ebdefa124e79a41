/*
 * Holds the shipper screen's state and decides whether each user action may go ahead. Repository
 * flows become StateFlows tied to viewModelScope, and the action methods read their current values
 * at once. Booking and counter-offer calls first check the admin flag, the new-bookings switch and
 * a KYC policy result. A blocking notice is stored in _kycRestrictionNotice and also sent to the
 * snackbar flow. Repository work runs in coroutines whose Result becomes a snackbar message, and a
 * successful booking replaces the active trip code, which restarts the trip flow.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EmailNotificationType
import com.example.data.KycAccessPolicy
import com.example.data.KycRestrictionNotice
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.VehicleOption
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TruckwalaViewModel(application: Application) : ViewModel() {
    internal val repository = TruckwalaRepository.getInstance(application)

    /**
     * Falls back to "preview" when SupabaseProvider returns null; this id is passed to every
     * repository write below.
     */
    val currentUserId: String =
        SupabaseProvider.currentUserId() ?: "preview"

    /**
     * Used as the shipper name only when the loaded profile has no non-blank display name.
     */
    private val initialDisplayName: String =
        SupabaseProvider.currentDisplayName() ?: "Shipper User"

    internal val _selectedTab = MutableStateFlow(MainTab.HOME)

    /**
     * Drives tripsState; postLoadBooking replaces it with the code returned for the newly posted
     * load.
     */
    private val _activeTripCode = MutableStateFlow("IN-2605")

    /**
     * Rejects a second postLoadBooking while one is in flight; the finally block clears it after
     * success, failure or cancellation.
     */
    private val _isSubmittingBooking = MutableStateFlow(false)

    private val _kycRestrictionNotice = MutableStateFlow<KycRestrictionNotice?>(null)

    /**
     * There is no replay, so messages emitted while nothing collects are lost; with a collector,
     * four extra messages are buffered, and once the buffer is full tryEmit returns false and
     * drops the message.
     */
    internal val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    // ── Live data from repository ────────────────────────────────────────────────
    private val profileState: StateFlow<UiState<UserProfile>> = repository.profile.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        UiState.Loading
    )
    /**
     * True only when the profile has loaded with role exactly "admin"; while Loading or on error
     * it reads false. WhileSubscribed(5000) keeps each upstream running five seconds after the
     * last collector leaves.
     */
    private val isAdmin: StateFlow<Boolean> = profileState
        .map { it is UiState.Success && it.data.role == "admin" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val systemConfigState: StateFlow<SystemConfig> = repository.systemConfig.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        SystemConfig()
    )
    /**
     * Once this succeeds, currentEffectiveKycStatus prefers it over the profile's kycStatus.
     */
    private val ownKycState: StateFlow<UiState<KycVerificationRecord>> = repository.ownKyc.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        UiState.Loading
    )

    /**
     * flatMapLatest cancels the previous code's flow as soon as _activeTripCode changes, so only
     * records for the latest code reach this state.
     */
    private val tripsState: StateFlow<UiState<List<TripRecord>>> = _activeTripCode.flatMapLatest { code ->
        repository.marketplaceBid(code)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    fun adminSyncAllBookings() {
        // Non-admins return silently, with no snackbar.
        if (!isAdmin.value) return
        viewModelScope.launch {
            // The returned count picks the message: 0 means nothing needed syncing, while 3 gives
            // "Synced 3 shipper booking(s)…".
            repository.adminBackfillAllBookingsToMarketplace()
                .onSuccess { count ->
                    val msg = if (count > 0) {
                        "Synced $count shipper booking(s) to Admin & Transporter Marketplace."
                    } else {
                        "All shipper bookings are already synced live."
                    }
                    _snackbarMessages.tryEmit(msg)
                }
                .onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to sync shipper bookings")
                }
        }
    }

    fun dismissKycRestriction() {
        _kycRestrictionNotice.value = null
    }

    /**
     * A successful own-KYC record wins; otherwise the profile's kycStatus is used, and with
     * neither loaded, null is passed to KycStatus.fromApi.
     */
    private fun currentEffectiveKycStatus(): KycStatus {
        val record = (ownKycState.value as? UiState.Success)?.data
        if (record != null) return KycStatus.fromApi(record.status)
        val profile = (profileState.value as? UiState.Success)?.data
        return KycStatus.fromApi(profile?.kycStatus)
    }

    /**
     * Returns true when the policy gave no notice. Otherwise it stores the notice, posts "title:
     * limitBadge" and returns false, so the caller stops.
     */
    private fun enforceKycLimit(notice: KycRestrictionNotice?): Boolean {
        if (notice == null) return true
        _kycRestrictionNotice.value = notice
        _snackbarMessages.tryEmit("${notice.title}: ${notice.limitBadge}")
        return false
    }

    fun postLoadBooking(
        origin: String,
        destination: String,
        distanceKm: Long,
        transitHours: Long,
        scheduleSlot: String,
        goodsCategory: String,
        vehicle: VehicleOption,
        transitInsurance: Boolean,
        loadingHelper: Boolean,
        gstInvoiceRequired: Boolean,
        totalFare: Long
    ) {
        if (_isSubmittingBooking.value) return

        // A pause blocks everyone but admins, and it is checked before the KYC policy, so paused
        // users never see a KYC notice.
        if (!systemConfigState.value.allowNewBookings && !isAdmin.value) {
            _snackbarMessages.tryEmit("New bookings are temporarily paused by System Admin.")
            return
        }

        val userTrips = (tripsState.value as? UiState.Success)?.data ?: emptyList()
        // Every status other than "DELIVERED" counts as active; three records with one DELIVERED
        // give 2. If trips are still loading or failed, the count is 0.
        val activeTripCount = userTrips.count { it.status != "DELIVERED" }
        val notice = KycAccessPolicy.checkBookingAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            totalFare,
            activeTripCount
        )
        if (!enforceKycLimit(notice)) return

        val shipperName = (profileState.value as? UiState.Success)?.data?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: initialDisplayName

        // Set before launch, so a tap arriving while the coroutine runs is turned away by the
        // first check.
        _isSubmittingBooking.value = true
        viewModelScope.launch {
            try {
            repository.postLoadBooking(
                currentUserId,
                shipperName,
                origin,
                destination,
                distanceKm,
                transitHours,
                scheduleSlot,
                goodsCategory,
                vehicle,
                transitInsurance,
                loadingHelper,
                gstInvoiceRequired,
                totalFare
            ).onSuccess { tripCode ->
                _activeTripCode.value = tripCode
                // The tab switches only if BIDS_QUOTES is in allowedTabs; otherwise the current
                // tab stays.
                if (MainTab.BIDS_QUOTES in allowedTabs.value) {
                    _selectedTab.value = MainTab.BIDS_QUOTES
                }
                _snackbarMessages.tryEmit("Load $tripCode posted! Live for Transporters & Admin.")
                // Runs only on success, after the snackbar, using the returned trip code as the
                // reference.
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.BOOKING_DISPATCH,
                    subject = "Truckwala Booking Confirmed · $tripCode",
                    bodyPreview = "Load $tripCode ($origin → $destination · ${vehicle.title}, " +
                        "$goodsCategory) is live for ₹${formatInr(totalFare)}. Carriers " +
                        "can now submit quotes.",
                    referenceCode = tripCode,
                )
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not post load")
            }
            } finally {
                _isSubmittingBooking.value = false
            }
        }
    }

    fun submitCounterOffer(bidId: String, amount: Long) {
        // Checks the single counter amount against the policy before launching; there is no
        // in-flight flag here, so each call starts its own request.
        val notice = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            amount
        )
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            repository.counterOfferBid(
                currentUserId,
                bidId,
                amount
            ).onSuccess {
                _snackbarMessages.tryEmit("Counter offer ₹${formatInr(amount)} sent to carrier.")
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Counter offer failed")
            }
        }
    }

    fun sendBulkCounterOffer(openBidIds: List<String>, amount: Long) {
        // An empty list is rejected before the KYC check, so no restriction notice appears for it.
        if (openBidIds.isEmpty()) {
            _snackbarMessages.tryEmit("No open bids to broadcast counter offer.")
            return
        }
        // The policy sees only the per-bid amount, not how many bids receive it.
        val notice = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            amount
        )
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            // The count in the message is the repository's result, not openBidIds.size.
            repository.broadcastBulkCounterOffer(
                currentUserId,
                openBidIds,
                amount
            ).onSuccess { count ->
                _snackbarMessages.tryEmit("Broadcasted ₹${formatInr(amount)} to $count carrier(s).")
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Bulk counter offer failed")
            }
        }
    }

}
