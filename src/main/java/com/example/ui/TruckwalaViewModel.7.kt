/*
 * Runs three user actions: accepting a carrier bid, submitting a delivery PIN to release escrow,
 * and queuing a UPI wallet recharge. Each action first asks KycAccessPolicy whether it is allowed,
 * using the admin flag and the current KYC status. It then calls the repository inside
 * viewModelScope. On success it updates the shared tab, trip, sheet and snackbar flows and sends
 * an automatic email. Profile, admin flag and system config are repository flows turned into
 * StateFlows. The actions read their .value directly, so they see the initial value (Loading,
 * false or a default SystemConfig) until some collector has started them.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CarrierBid
import com.example.data.EmailNotificationType
import com.example.data.KycAccessPolicy
import com.example.data.PlatformFeeCalculator
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.isValidUpiVpa
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * currentUserId is sent with every repository call. initialDisplayName is used only as the name
 * fallback when queuing a recharge request.
 */
class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
    val currentUserId: String,
    private val initialDisplayName: String
) : ViewModel() {

    // Navigation States
    private val _selectedTab = MutableStateFlow(MainTab.HOME)

    // Global Selected Trip/Lead
    private val _activeTripCode = MutableStateFlow("TW-8244")

    // Wallet/Payout Modal State
    private val _showPayoutSheet = MutableStateFlow(false)

    // Wallet recharge / UPI request guard (prevents duplicate submits)
    private val _isProcessingWalletTx = MutableStateFlow(false)

    // Simple Messages / Notifications
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * subscriber leaves, so a short gap in collection does not restart it. Without any subscriber,
     * the value stays at UiState.Loading.
     */
    val profileState: StateFlow<UiState<UserProfile>> = repository.getUserProfile(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    // Admin console access
    val isAdmin: StateFlow<Boolean> = repository.isAdminFlow(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Platform-wide configuration (fees, UPI switch)
    val systemConfigState: StateFlow<SystemConfig> = repository.systemConfigFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SystemConfig())

    fun acceptCarrierBid(bid: CarrierBid, matchingTrip: TripRecord?) {
        // Bidding KYC gate: uses the negotiated fare that is paid into escrow.
        val agreedFare = if (bid.counterFare > 0) bid.counterFare else bid.quotedFare
        val kycNotice = KycAccessPolicy.checkAcceptBidAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            amount = agreedFare
        )
        // When the gate rejects, nothing is launched and the repository is never called.
        if (!enforceKycLimit(kycNotice)) return

        viewModelScope.launch {
            val result = repository.acceptCarrierBid(currentUserId, bid, matchingTrip)
            result.onSuccess {
                // The breakdown is worked out from the same agreedFare that passed the KYC gate.
                // The fee note is added only when the shipper fee is above zero.
                val breakdown = PlatformFeeCalculator.calculate(
                    baseFare = agreedFare,
                    config = systemConfigState.value
                )
                val feeNote = if (breakdown.shipperFeeAmount > 0) {
                    " (incl. ₹${formatInr(breakdown.shipperFeeAmount)} platform fee)"
                } else ""
                // Both values are set together so the Live Track tab opens on the trip that was
                // just accepted.
                _activeTripCode.value = bid.tripCode
                _selectedTab.value = MainTab.LIVE_TRACK
                // tryEmit never suspends. With no replay and an extra buffer of four, a message is
                // dropped when no collector is active, or when a collector is slow and its buffer
                // is full.
                _snackbarMessages.tryEmit(
                    "Confirmed ${bid.carrierName}! ₹${formatInr(breakdown.shipperEscrowTotal)} locked in Escrow$feeNote via Truckwala Wallet."
                )
                // Escrow-funded confirmation email
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.BID_UPDATES,
                    subject = "Carrier Assigned & Escrow Locked · ${bid.tripCode}",
                    bodyPreview = "${bid.carrierName} (${bid.vehicleInfo}) confirmed for ${bid.tripCode}. ₹${formatInr(breakdown.shipperEscrowTotal)} locked in Truckwala Escrow$feeNote.",
                    referenceCode = bid.tripCode
                )
            }.onFailure { error ->
                _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not accept bid")
            }
        }
    }

    // Submit POD validation & Escrow Payout settlement calculation
    fun submitPodAndReleasePayout(trip: TripRecord, enteredPin: String) {
        // A trip whose escrow is already released only reopens the payout sheet. It skips the KYC
        // gate and the repository, so repeated taps never resubmit the PIN.
        if (trip.escrowReleased) {
            _showPayoutSheet.value = true
            return
        }
        // PoD/escrow-settlement KYC gate
        val kycNotice = KycAccessPolicy.checkPodEscrowSettlementAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus()
        )
        if (!enforceKycLimit(kycNotice)) return

        viewModelScope.launch {
            val result = repository.submitPodAndReleaseEscrow(currentUserId, trip, enteredPin)
            result.onSuccess {
                // The settlement is based on trip.totalFare, not a bid fare. The snackbar and the
                // email both show the net payout, the platform fee and the TDS from this one
                // breakdown.
                val breakdown = PlatformFeeCalculator.calculate(trip.totalFare, systemConfigState.value)
                val feePct = PlatformFeeCalculator.formatPercent(breakdown.platformFeePercent)
                val tdsPct = PlatformFeeCalculator.formatPercent(breakdown.tdsPercent)
                // The payout sheet opens only after the repository accepts the PIN. On failure the
                // user sees just the error message.
                _showPayoutSheet.value = true
                _snackbarMessages.tryEmit(
                    "POD verified! ₹${formatInr(breakdown.netCarrierPayout)} credited to Wallet (Fee $feePct: ₹${formatInr(breakdown.totalPlatformFee)}, TDS $tdsPct: ₹${formatInr(breakdown.tdsAmount)})."
                )
                // Settlement-release email
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.POD_SETTLEMENT,
                    subject = "POD Verified & Settlement Released · ${trip.tripCode}",
                    bodyPreview = "Digital POD verified for ${trip.tripCode}. Net ₹${formatInr(breakdown.netCarrierPayout)} settled to Wallet (Platform Fee $feePct: ₹${formatInr(breakdown.totalPlatformFee)}, TDS $tdsPct: ₹${formatInr(breakdown.tdsAmount)}).",
                    referenceCode = trip.tripCode
                )
            }.onFailure { error ->
                _snackbarMessages.tryEmit(error.localizedMessage ?: "POD submission failed")
            }
        }
    }

    /**
     * Submit a wallet recharge via UPI. Does NOT credit immediately — the request
     * is queued for System Admin approval. onComplete fires with success/failure.
     */
    fun rechargeWalletViaUpi(
        amount: Long,
        payerUpiId: String,
        upiApp: String,
        externalRef: String = "",
        onComplete: (Result<WalletApprovalRequest>) -> Unit = {}
    ) {
        // While a recharge is in flight, a new call returns at once without calling onComplete.
        if (_isProcessingWalletTx.value) return

        // Master kill-switch: a System Admin can pause all UPI wallet transactions.
        if (!systemConfigState.value.upiPaymentsEnabled && !isAdmin.value) {
            // The pause applies only to non-admins, because an admin passes this check even when
            // UPI payments are switched off.
            val error = IllegalStateException("UPI wallet transactions are temporarily paused by System Admin.")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }

        // KYC enforcement gate.
        val kycNotice = KycAccessPolicy.checkWalletRechargeAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            amount = amount
        )
        if (!enforceKycLimit(kycNotice)) {
            // The notice text is used when there is one. Otherwise a generic message is passed to
            // onComplete.
            onComplete(Result.failure(IllegalStateException(kycNotice?.message ?: "KYC required")))
            return
        }
        // Validate locally before submitting.
        if (amount !in 100L..500_000L) {
            // Checks run in this order: KYC gate, then amount, then UPI ID. The range is
            // inclusive, so 100 and 500000 pass while 99 and 500001 are rejected.
            val error = IllegalArgumentException("Enter a UPI recharge amount between ₹100 and ₹5,00,000.")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }
        if (!isValidUpiVpa(payerUpiId)) {
            val error = IllegalArgumentException("Enter a valid UPI ID (e.g., name@okhdfcbank or mobile@ybl).")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }

        // Resolve requester identity for the approval queue / admin console.
        val profile = (profileState.value as? UiState.Success)?.data
        // A profile that is still loading or has a blank display name falls back to
        // initialDisplayName, and the email then becomes an empty string.
        val userName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName
        val userEmail = profile?.email.orEmpty()

        // The flag is set before launching, so a second call made while the request is running is
        // rejected by the guard at the top.
        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.requestWalletRechargeViaUpi(
                    currentUserId = currentUserId,
                    userName = userName,
                    userEmail = userEmail,
                    role = effectiveRole.value,
                    amount = amount,
                    payerUpiId = payerUpiId,
                    upiApp = upiApp,
                    externalRef = externalRef
                )
                result.onSuccess { request ->
                    _snackbarMessages.tryEmit(
                        "Recharge request of ₹${formatInr(request.amount)} submitted (${request.referenceId}). Pending Admin approval to credit Wallet."
                    )
                    triggerOwnAutoEmail(
                        eventType = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet Recharge Submitted · ₹${formatInr(request.amount)}",
                        bodyPreview = "Your UPI recharge request of ₹${formatInr(request.amount)} via ${request.upiApp} (${request.upiId}) with ref ${request.referenceId} is queued for System Admin verification.",
                        referenceCode = request.referenceId
                    )
                }.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not submit UPI recharge request")
                }
                // onComplete gets the same Result in both cases, after the snackbar and any email
                // have been triggered.
                onComplete(result)
            } finally {
                // The finally block clears the flag even if the repository throws or the coroutine
                // is cancelled, so later recharges are not blocked.
                _isProcessingWalletTx.value = false
            }
        }
    }

    private companion object
}
