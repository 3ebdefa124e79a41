/*
 * Maps a password-recovery ticket to a Firestore document; the id is taken from the document ID,
 * null timestamps are set by the server on write, and extra stored fields are ignored.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Represents a password-recovery ticket.
 */
@IgnoreExtraProperties
data class PasswordRecoveryRequest(
    @DocumentId
    val id: String = "",
    val ticketCode: String = "",
    val identifierType: String = "MOBILE",
    val mobileNumber: String = "",
    val email: String = "",
    val fullName: String = "",
    val reason: String = "",
    val status: String = RecoveryRequestStatus.PENDING.apiValue,
    val adminNotes: String = "",
    val reviewedBy: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
) {
    /**
     * Matches identifierType case-insensitively; any value other than MOBILE prefers email, and a
     * blank preferred field falls back to the other.
     */
    val primaryContact: String
        get() = if (identifierType.equals("MOBILE", ignoreCase = true)) {
            mobileNumber.ifBlank { email }
        } else {
            email.ifBlank { mobileNumber }
        }
}
