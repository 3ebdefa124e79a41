/*
 * Models one user's profile stored in Firestore: role, account and KYC status, notification
 * preferences and balances.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default, so Firestore can build the object with no arguments; unknown
 * document fields are skipped, id is filled from the document ID, and null timestamps are set by
 * the server on write.
 */
@IgnoreExtraProperties
data class UserProfile(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val email: String = "",
    val role: String = PortalRole.SHIPPER.apiValue,
    val accountStatus: String = "ACTIVE",
    val whatsappUpdates: Boolean = true,
    val whatsappPhone: String = "",
    val whatsappAlertTypes: List<String> = defaultWhatsAppAlertTypes,
    val emailNotificationsEnabled: Boolean = true,
    val notificationEmail: String = "",
    val emailAlertTypes: List<String> = defaultEmailAlertTypes,
    val kycStatus: String = KycStatus.NOT_STARTED.apiValue,
    val walletBalance: Long = 48250L,
    val fastagBalance: Long = 4500L,
    val upiId: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
