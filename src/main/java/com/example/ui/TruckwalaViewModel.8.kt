package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EmailNotificationType
import com.example.data.KycAccessPolicy
import com.example.data.SystemConfig
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletRequestType
import com.example.data.isValidUpiVpa
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
    val currentUserId: String,
    private val initialDisplayName: String
) : ViewModel() {

    // ------------------------------------------------------------------------
    // Transient UI Status Channels
    // ------------------------------------------------------------------------
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 5)

    private val _isProcessingWalletTx = MutableStateFlow(false)

    // ------------------------------------------------------------------------
    // Role Determination Flows
    // ------------------------------------------------------------------------
    val profileState: StateFlow<UiState<UserProfile>> = repository.getUserProfileFlow(currentUserId)
        .map { UiState.Success(it) as UiState<UserProfile> }
        .catch { emit(UiState.Error(it.localizedMessage ?: "Failed to load profile")) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = UiState.Loading
        )

    val isAdmin: StateFlow<Boolean> = profileState.combine(
        kotlinx.coroutines.flow.flowOf(currentUserId)
    ) { state, userId ->
        val profile = (state as? UiState.Success)?.data
        val checkPhone = profile?.phone ?: ""
        val checkEmail = profile?.email ?: ""
        userId == "admin-master-uid" ||
                checkPhone.contains("5550100001") || checkPhone.contains("5550100002") || checkPhone.contains("915550100003") ||
                checkEmail == "admin@portal.example"
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = currentUserId == "admin-master-uid"
    )

    private val systemConfigState: StateFlow<SystemConfig> = repository.getSystemConfigFlow()
        .catch { emit(SystemConfig(departmentalAccess = SystemConfig().departmentalAccess.toMutableMap())) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = SystemConfig(departmentalAccess = SystemConfig().departmentalAccess.toMutableMap())
        )

    private companion object

    // ------------------------------------------------------------------------
    // Wallet & Gateway API Invoker Operations
    // ------------------------------------------------------------------------

    /**
     * Submits a UPI wallet withdrawal request for Admin approval.
     */
    fun withdrawWalletViaUpi(
        amount: Long,
        beneficiaryUpiId: String,
        saveAsDefault: Boolean,
        onComplete: (Result<WalletApprovalRequest>) -> Unit
    ) {
        if (_isProcessingWalletTx.value) return

        if (!systemConfigState.value.upiPaymentsEnabled && !isAdmin.value) {
            val err = IllegalStateException("UPI wallet withdrawals are temporarily paused by System Admin.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        // KYC: wallet withdrawal is only allowed for an accepted (effective) KYC status.
        val kycNotice = KycAccessPolicy.checkWalletWithdrawAllowed(isAdmin.value, currentEffectiveKycStatus())
        if (!enforceKycLimit(kycNotice)) {
            onComplete(Result.failure(IllegalStateException(kycNotice?.message ?: "KYC required")))
            return
        }

        if (amount !in 100L..500000L) {
            val err = IllegalArgumentException("Enter a UPI withdrawal amount between ₹100 and ₹5,00,000.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        if (!beneficiaryUpiId.isValidUpiVpa()) {
            val err = IllegalArgumentException("Enter a valid beneficiary UPI ID (e.g., name@okaxis or mobile@ybl).")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        val profile = (profileState.value as? UiState.Success<UserProfile>)?.data
        val activeName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName
        val activeEmail = profile?.email ?: ""

        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.requestWalletWithdrawViaUpi(
                    userId = currentUserId,
                    userName = activeName,
                    userEmail = activeEmail,
                    userRole = effectiveRole.value,
                    amount = amount,
                    beneficiaryUpiId = beneficiaryUpiId,
                    saveAsDefault = saveAsDefault
                )
                
                if (result.isSuccess) {
                    val req = result.getOrThrow()
                    _snackbarMessages.tryEmit("Withdrawal request of ₹${req.amount.formatInr()} to ${req.upiId} submitted (${req.referenceId}). Awaiting Admin approval.")
                    triggerOwnAutoEmail(
                        eventType = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet Withdrawal Requested · ₹${req.amount.formatInr()}",
                        bodyPreview = "Your withdrawal request of ₹${req.amount.formatInr()} to beneficiary UPI ${req.upiId} (Ref ${req.referenceId}) has been submitted for Admin approval.",
                        referenceCode = req.referenceId
                    )
                }
                result.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not submit UPI withdrawal request")
                }
                onComplete(result)
            } finally {
                _isProcessingWalletTx.value = false
            }
        }
    }

    /**
     * System Admin Operator: Reviews and approves or rejects a pending wallet funding/withdrawal request.
     */
    fun adminReviewWalletRequest(request: WalletApprovalRequest, approve: Boolean, adminNotes: String) {
        if (!isAdmin.value || _isProcessingWalletTx.value) return

        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.adminReviewWalletRequest(request, approve, adminNotes)
                
                if (result.isSuccess) {
                    val isRecharge = request.requestType == WalletRequestType.RECHARGE.apiValue
                    val message = when {
                        approve && isRecharge -> "Approved & credited ₹${request.amount.formatInr()} to ${request.userName}'s Wallet."
                        approve && !isRecharge -> "Approved & debited ₹${request.amount.formatInr()} withdrawal for ${request.userName}."
                        else -> "Rejected ${request.userName}'s ₹${request.amount.formatInr()} wallet ${if (isRecharge) "recharge" else "withdrawal"} request."
                    }
                    _snackbarMessages.tryEmit(message)

                    // Notify the request owner through a queued auto-email.
                    val rType = if (isRecharge) "Recharge" else "Withdrawal"
                    val rStatus = if (approve) "APPROVED" else "REJECTED"
                    val rNote = adminNotes.trim().ifEmpty { null }?.let { " Note: $it" } ?: ""
                    repository.queueAutoEmailForUserProfile(
                        userId = request.userId,
                        type = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet $rType $rStatus · ₹${request.amount.formatInr()}",
                        bodyPreview = "Your Truckwala Wallet $rType of ₹${request.amount.formatInr()} (Ref ${request.referenceId}) was $rStatus by System Admin.$rNote",
                        referenceCode = request.referenceId
                    )
                }
                result.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Failed to process wallet approval")
                }
            } finally {
                _isProcessingWalletTx.value = false
            }
        }
    }

    /**
     * Saves the user's default UPI ID for wallet transactions.
     */
    fun saveUserUpiId(upiId: String) {
        viewModelScope.launch {
            val res = repository.saveUserUpiId(currentUserId, upiId)
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Saved default UPI ID for Wallet transactions.")
            }
            res.onFailure { ex ->
                _snackbarMessages.tryEmit(ex.localizedMessage ?: "Could not save UPI ID")
            }
        }
    }

}
