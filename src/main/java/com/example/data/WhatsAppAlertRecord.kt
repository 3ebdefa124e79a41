package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Persisted record of a WhatsApp operational alert dispatch.
 */
@IgnoreExtraProperties
data class WhatsAppAlertRecord(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val recipientPhone: String = "",
    val alertType: String = WhatsAppAlertType.BOOKING_DISPATCH.apiValue,
    val tripCode: String = "",
    val messagePreview: String = "",
    val attachmentType: String = "TEXT",
    val channel: String = "WHATSAPP",
    val status: String = "DISPATCHED",
    @ServerTimestamp val createdAt: Timestamp? = null
)
