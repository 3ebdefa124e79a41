/*
 * Maps a Firestore document that assigns a portal role and account status to an email address,
 * along with starting wallet and FASTag balances.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults apply whenever a stored field is absent: role PortalRole.SHIPPER.apiValue, status
 * ACTIVE, wallet 25000 and FASTag 4500; a null updatedAt is server-filled.
 */
@IgnoreExtraProperties
data class RoleInvite(
    @DocumentId val id: String = "",
    val email: String = "",
    val displayName: String = "",
    val role: String = PortalRole.SHIPPER.apiValue,
    val accountStatus: String = "ACTIVE",
    val walletBalance: Long = 25_000L,
    val fastagBalance: Long = 4_500L,
    val assignedBy: String = "",
    val linkedUserId: String = "",
    @ServerTimestamp val updatedAt: Timestamp? = null
)
