/*
 * Sends the user's notification settings to the repository and turns each returned Result into a
 * snackbar message. Every public method passes its inputs, along with the user id captured at
 * construction, to the repository inside viewModelScope. The two save methods set an in-flight
 * flag before launching and clear it in finally, so a second call during a pending save returns at
 * once. Alert logging and the quick email toggle have no such guard.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EmailNotificationType
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.WhatsAppAlertType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TruckwalaViewModel(private val repository: TruckwalaRepository) : ViewModel() {
    /**
     * Read once when the view model is built, and every later repository call reuses it.
     */
    val currentUserId: String = repository.getCurrentUserId()

    /**
     * Each flag stays true from the start of a save until its coroutine ends, whether it succeeds,
     * fails or is cancelled.
     */
    private val _isSavingWhatsApp = MutableStateFlow(false)
    private val _isSavingEmailPrefs = MutableStateFlow(false)
    /**
     * tryEmit is used so that emitting a message never suspends the calling coroutine.
     */
    private val _snackbarMessages = MutableSharedFlow<String>()

    /**
     * Any state other than UiState.Success yields no profile, so both email candidates passed to
     * the repository are null.
     */
    private val profileState: StateFlow<UiState<UserProfile>> =
        MutableStateFlow<UiState<UserProfile>>(UiState.Loading)

    fun saveWhatsAppSettings(
        enabled: Boolean,
        phone: String,
        alertTypes: List<String>,
        onComplete: (Result<Unit>) -> Unit
    ) {
        // The check and set run on the calling thread before launch, so a double tap while a save
        // is pending is dropped rather than queued.
        if (_isSavingWhatsApp.value) return
        _isSavingWhatsApp.value = true
        viewModelScope.launch {
            try {
                val res = repository.updateWhatsAppSettings(currentUserId, enabled, phone, alertTypes)
                // A Result is either success or failure, so exactly one message is emitted: the
                // fixed text on success, otherwise the exception's localized message or the
                // fallback.
                if (res.isSuccess) {
                    _snackbarMessages.tryEmit("WhatsApp alerts preferences saved.")
                }
                res.exceptionOrNull()?.let {
                    _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save WhatsApp settings.")
                }
                // This runs only after the repository returns; if the call throws, onComplete is
                // skipped but finally still clears the flag.
                onComplete(res)
            } finally {
                _isSavingWhatsApp.value = false
            }
        }
    }

    /**
     * Record that a WhatsApp alert has been dispatched for a trip.
     */
    fun recordWhatsAppAlertDispatch(
        recipientPhone: String,
        alertType: WhatsAppAlertType,
        tripCode: String,
        messagePreview: String,
        attachmentType: String,
        channel: String,
        status: String = "DISPATCHED"
    ) {
        // The returned value is never inspected and no message is shown; status is DISPATCHED when
        // the caller omits it.
        viewModelScope.launch {
            repository.logWhatsAppAlert(
                recipientPhone = recipientPhone,
                alertType = alertType,
                tripCode = tripCode,
                messagePreview = messagePreview,
                attachmentType = attachmentType,
                channel = channel,
                status = status
            )
        }
    }

    /**
     * One-tap toggle for auto email notifications.
     */
    fun toggleEmailNotificationsQuick(enabled: Boolean) {
        // Rapid toggles each launch their own request, and the message follows the requested
        // value; for example, enabled = false shows the paused text.
        viewModelScope.launch {
            val res = repository.toggleEmailNotificationsQuick(currentUserId, enabled)
            if (res.isSuccess) {
                val msg = if (enabled) "Auto email notifications enabled." else "Auto email notifications paused."
                _snackbarMessages.tryEmit(msg)
            }
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not update email notifications.")
            }
        }
    }

    /**
     * Persist email notification preferences + selected alert types.
     */
    fun saveEmailNotificationSettings(
        enabled: Boolean,
        notificationEmail: String,
        alertTypes: List<String>,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        // Same guard as the WhatsApp save but with its own flag, so an email save and a WhatsApp
        // save can run at the same time.
        if (_isSavingEmailPrefs.value) return
        _isSavingEmailPrefs.value = true
        viewModelScope.launch {
            try {
                val res = repository.updateEmailNotificationSettings(
                    uid = currentUserId,
                    enabled = enabled,
                    notificationEmail = notificationEmail,
                    alertTypes = alertTypes
                )
                if (res.isSuccess) {
                    _snackbarMessages.tryEmit("Auto email notification preferences saved.")
                }
                res.exceptionOrNull()?.let {
                    _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save email preferences.")
                }
                onComplete(res)
            } finally {
                _isSavingEmailPrefs.value = false
            }
        }
    }

    /**
     * Queue a test auto-email to the profile's deliverable address.
     */
    fun sendTestAutoEmail() {
        val profile = (profileState.value as? UiState.Success)?.data
        // Resolved synchronously before any coroutine starts; when no address is deliverable, the
        // user is prompted and nothing is queued.
        val target = repository.resolveDeliverableEmail(profile?.notificationEmail, profile?.email)
        if (target == null) {
            _snackbarMessages.tryEmit("Add a valid notification email address first to send a test email.")
            return
        }
        viewModelScope.launch {
            val res = repository.queueAutoEmailNotification(
                uid = currentUserId,
                toEmail = target,
                notificationType = EmailNotificationType.SYSTEM_ANNOUNCEMENT,
                title = "Truckwala Auto Email Test · Delivery Active",
                message = "Your Truckwala automated email alerts are configured for $target. Bookings, bids, POD settlements, wallet approvals, KYC reviews & new app launches will appear automatically.",
                referenceCode = "TEST-EMAIL"
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Test auto-email dispatched for $target. Status updates live below.")
            }
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to queue test auto-email.")
            }
        }
    }
}
