/*
 * Passes email-alert actions to the repository on viewModelScope and reports outcomes as text
 * through one shared flow of snackbar messages. The profile and notification list arrive as
 * StateFlows and are read only by their current value, so calls made before a state reaches
 * Success return early or fall back to defaults.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.EmailNotificationRecord
import com.example.data.EmailNotificationType
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.defaultEmailAlertTypes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
    private val currentUserId: String,
    private val profileState: StateFlow<UiState<UserProfile>>,
    private val emailNotificationsState: StateFlow<UiState<List<EmailNotificationRecord>>>
) : ViewModel() {

    /**
     * Has no replay, so a message emitted while nothing is collecting is not kept for later
     * collectors.
     */
    private val _snackbarMessages = MutableSharedFlow<String>()

    fun flushQueuedAutoEmails() {
        viewModelScope.launch {
            // On success the repository's result message is shown; on failure the error text is
            // shown, or a fixed fallback when it has none.
            repository.dispatchQueuedEmailsNow(getCurrentUserId())
                .onSuccess { result -> _snackbarMessages.tryEmit(result.message) }
                .onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Unable to dispatch queued emails.")
                }
        }
    }

    fun markEmailNotificationRead(notificationId: String) {
        // Blank ids are dropped before any coroutine is started.
        if (notificationId.isBlank()) return
        viewModelScope.launch {
            repository.markEmailNotificationRead(getCurrentUserId(), notificationId)
        }
    }

    fun markAllEmailNotificationsRead() {
        // Does nothing unless the list has loaded.
        val successState = emailNotificationsState.value as? UiState.Success ?: return
        // For example, three records with one already read and one blank id yield a single id.
        val unreadIds = successState.data.filter { !it.read && it.id.isNotBlank() }.map { it.id }
        if (unreadIds.isEmpty()) return
        viewModelScope.launch {
            repository.markAllEmailNotificationsRead(getCurrentUserId(), unreadIds)
                .onSuccess {
                    // The count comes from the ids gathered before launch, not from a fresh read.
                    _snackbarMessages.tryEmit("Marked ${unreadIds.size} email alert(s) as read.")
                }
        }
    }

    // Queues an email to the user's own address if the profile allows this event type.
    private fun triggerOwnAutoEmail(
        eventType: EmailNotificationType,
        subject: String,
        bodyPreview: String,
        referenceCode: String = ""
    ) {
        val profile = (profileState.value as? UiState.Success)?.data
        // A profile that has not loaded yet does not block the email; only an explicit opt-out
        // does.
        if (profile != null && !profile.emailNotificationsEnabled) return
        // An empty type list is treated the same as a missing profile, so the defaults apply.
        val enabledTypes = profile?.emailAlertTypes?.ifEmpty { defaultEmailAlertTypes } ?: defaultEmailAlertTypes
        if (eventType.apiValue !in enabledTypes) return
        val recipientEmail = repository.resolveDeliverableEmail(profile?.notificationEmail, profile?.email) ?: return

        viewModelScope.launch {
            repository.queueAutoEmailNotification(
                userId = getCurrentUserId(),
                recipientEmail = recipientEmail,
                eventType = eventType,
                subject = subject,
                bodyPreview = bodyPreview,
                referenceCode = referenceCode
            )
        }
    }

    /**
     * Shares the same flow as the repository outcome messages.
     */
    fun showToast(message: String) {
        _snackbarMessages.tryEmit(message)
    }

    companion object {
    }
}
