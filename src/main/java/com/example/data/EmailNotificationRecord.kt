/*
 * Firestore document model for one email notification, carrying recipient, event type, subject,
 * preview, reference, delivery status, channel, error, provider message id and read flag.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default so Firestore can build an instance without arguments. Stored fields
 * not declared here are ignored on read, and createdAt stays null until the server fills it on
 * write.
 */
@IgnoreExtraProperties
data class EmailNotificationRecord(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val recipientEmail: String = "",
    val eventType: String = EmailNotificationType.BOOKING_DISPATCH.apiValue,
    val subject: String = "",
    val bodyPreview: String = "",
    val referenceCode: String = "",
    val deliveryStatus: String = "QUEUED",
    val channel: String = "AUTO_EMAIL",
    val deliveryError: String = "",
    val providerMessageId: String = "",
    val read: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
