/*
 * Sends a mobile-number password recovery request through the repository and reports the outcome
 * through setters and a completion callback. It only clears the submitting flag and never sets it,
 * so the caller raises it before calling.
 */
package com.example.ui.components

import com.example.data.TruckwalaRepository

private suspend fun submitPasswordRecovery(
    repository: TruckwalaRepository,
    formattedMobile: String,
    contactEmail: String,
    fullName: String,
    reason: String,
    onRecoveryCompleted: (String) -> Unit,
    setIsSubmitting: (Boolean) -> Unit,
    setGeneratedTicketCode: (String?) -> Unit,
    setSuccessMessage: (String?) -> Unit,
    setErrorMessage: (String?) -> Unit,
) {
    val result = repository.submitPasswordRecoveryRequest(
        "MOBILE",
        formattedMobile,
        contactEmail,
        fullName,
        reason,
    )
    // The success value is the ticket code, which is saved and also embedded in the message.
    result.onSuccess { ticketCode ->
        setIsSubmitting(false)
        setGeneratedTicketCode(ticketCode)
        val message = "Recovery ticket $ticketCode submitted. Share this reference with your System Admin to reset your password."
        setSuccessMessage(message)
        // The message goes to both local state and the caller.
        onRecoveryCompleted(message)
    }.onFailure { error ->
        setIsSubmitting(false)
        // Uses a fixed fallback when the error has no localized message.
        setErrorMessage(error.localizedMessage ?: "Unable to submit recovery request right now.")
    }
}
