/*
 * Turns UI actions for KYC submission, admin KYC decisions and admin password-recovery decisions
 * into repository calls launched in viewModelScope, and reports each outcome as a short text on
 * the shared snackbar flow. Each action reads a Result from the repository: on success it emits a
 * confirmation and, for KYC, queues a notification email; on failure it emits the exception's
 * message or a fixed fallback. Two MutableStateFlow flags act as busy guards, set before launch
 * and cleared in finally, so a repeat call while one is in flight returns without starting
 * another.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EmailNotificationType
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.PasswordRecoveryRequest
import com.example.data.PortalRole
import com.example.data.TruckwalaRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Public methods here only launch coroutines and return nothing, so callers learn outcomes through
 * the snackbar flow or, for KYC submission, the onComplete callback.
 */
class TruckwalaViewModel(
    protected val repository: TruckwalaRepository
) : ViewModel() {

    // --- Snackbar Message Broadcaster ---
    protected val _snackbarMessages = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 5)

    // ----------------------------------------------------------------
    // KYC Verification Hooks
    // ----------------------------------------------------------------
    private val _isSubmittingKyc = MutableStateFlow(false)
    /**
     * Busy flag for adminReviewPasswordRecoveryRequest, following the same set-before-launch,
     * clear-in-finally pattern as _isSubmittingKyc.
     */
    private val _isProcessingRecoveryAction = MutableStateFlow(false)

    // Submits a KYC dossier; ignored while a previous submission is still running
    fun submitKycVerification(
        role: PortalRole,
        legalName: String,
        businessName: String,
        panNumber: String,
        rawOrMaskedAadhaar: String,
        existingAadhaarHash: String,
        gstin: String,
        drivingLicenseNumber: String,
        drivingLicenseExpiry: String,
        vehicleRcNumber: String,
        bankIfsc: String,
        upiId: String,
        registeredAddress: String,
        emergencyPhone: String,
        primaryDocName: String,
        secondaryDocName: String,
        selfieDocName: String,
        onComplete: (Result<KycVerificationRecord>) -> Unit = {}
    ) {
        if (_isSubmittingKyc.value) return
        // Set synchronously before launching, so a repeated call made before the coroutine even
        // starts is already rejected by the check above.
        _isSubmittingKyc.value = true
        viewModelScope.launch {
            try {
                val res = repository.submitKycVerification(
                role = role,
                legalName = legalName,
                businessName = businessName,
                panNumber = panNumber,
                rawOrMaskedAadhaar = rawOrMaskedAadhaar,
                existingAadhaarHash = existingAadhaarHash,
                gstin = gstin,
                drivingLicenseNumber = drivingLicenseNumber,
                drivingLicenseExpiry = drivingLicenseExpiry,
                vehicleRcNumber = vehicleRcNumber,
                bankIfsc = bankIfsc,
                upiId = upiId,
                registeredAddress = registeredAddress,
                emergencyPhone = emergencyPhone,
                primaryDocName = primaryDocName,
                secondaryDocName = secondaryDocName,
                selfieDocName = selfieDocName
                )
                // On success the snackbar confirmation always fires, but the email is queued only
                // when getOrNull yields a non-null record.
                if (res.isSuccess) {
                    val record = res.getOrNull()
                    _snackbarMessages.tryEmit("KYC submitted for Fraud-Safety Review. Status: Under Review.")
                    if (record != null) {
                        // The PAN is trimmed and uppercased for the body, so " abcde1234f "
                        // appears as "ABCDE1234F"; referenceCode is built from the role's
                        // apiValue.
                        triggerOwnAutoEmail(
                            eventType = EmailNotificationType.KYC_SECURITY,
                            subject = "Truckwala KYC Dossier Submitted · Under Review",
                            bodyPreview = "Your ${role.label} KYC dossier for $legalName (PAN ${panNumber.trim().uppercase()}) has been submitted for Admin compliance review.",
                            referenceCode = "KYC-${role.apiValue}"
                        )
                    }
                }
                // Runs apart from the success branch; a failed Result shows the exception's
                // localized message, or the fixed text when that message is null.
                res.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to submit KYC.")
                }
                // onComplete gets the raw Result, success or failure, after the snackbar messages
                // are queued; if it throws, finally still clears the busy flag.
                onComplete(res)
            } finally {
                // Clearing in finally means an exception or cancellation cannot leave the
                // submission stuck in the busy state.
                _isSubmittingKyc.value = false
            }
        }
    }

    /**
     * Sends an admin decision for one KYC record and, on success, queues a status email to the
     * record's owner.
     */
    fun adminReviewKyc(
        record: KycVerificationRecord,
        decision: KycStatus,
        notes: String,
        suspendOnFraud: Boolean = false
    ) {
        viewModelScope.launch {
            val res = repository.adminReviewKycVerification(
                record = record,
                decision = decision,
                reviewerNotes = notes,
                suspendOnFraud = suspendOnFraud
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("KYC marked ${decision.label} for ${record.legalName}.")
                // Blank or whitespace-only notes become null so no suffix is added; notes "  ok "
                // yield " Compliance Note: ok" appended after the body's final period.
                val note = notes.trim().ifEmpty { null }
                val noteBlock = note?.let { " Compliance Note: $it" }.orEmpty()
                // The email goes to record.userId, or to record.id when userId is blank; its
                // referenceCode uses the decision's apiValue rather than the role.
                repository.queueAutoEmailForUserProfile(
                    userProfileId = record.userId.ifBlank { record.id },
                    eventType = EmailNotificationType.KYC_SECURITY,
                    subject = "Truckwala KYC Status Updated · ${decision.label}",
                    bodyPreview = "Your KYC verification dossier for ${record.legalName} has been updated to ${decision.label} by System Admin.$noteBlock",
                    referenceCode = "KYC-${decision.apiValue}"
                )
            }
            res.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to update KYC decision.")
            }
        }
    }

    fun adminReviewPasswordRecoveryRequest(
        request: PasswordRecoveryRequest,
        resolved: Boolean,
        adminNotes: String
    ) {
        if (_isProcessingRecoveryAction.value) return
        _isProcessingRecoveryAction.value = true
        viewModelScope.launch {
            try {
                val res = repository.reviewPasswordRecoveryRequest(
                    request = request,
                    resolved = resolved,
                    adminNotes = adminNotes
                )
                if (res.isSuccess) {
                    // resolved=true is reported as "resolved", false as "rejected", alongside the
                    // ticket code as given.
                    val status = if (resolved) "resolved" else "rejected"
                    _snackbarMessages.tryEmit("Recovery ticket ${request.ticketCode} marked $status.")
                }
                res.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to update recovery ticket.")
                }
            } finally {
                // Cleared in finally so the next review can start even if the repository call
                // throws.
                _isProcessingRecoveryAction.value = false
            }
        }
    }

}
