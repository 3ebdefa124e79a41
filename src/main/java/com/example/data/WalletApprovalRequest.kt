/*
 * Maps one wallet recharge or withdrawal request, which waits in Firestore for an admin's
 * approval before any balance moves.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class WalletApprovalRequest(
    @DocumentId val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userEmail: String = "",
    val role: String = PortalRole.SHIPPER.apiValue,
    val requestType: String = WalletRequestType.RECHARGE.apiValue,
    val amount: Long = 0L,
    val upiId: String = "",
    val upiApp: String = "",
    val referenceId: String = "",
    val externalRef: String = "",
    val status: String = WalletRequestStatus.PENDING.apiValue,
    val adminNotes: String = "",
    val reviewedBy: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)

enum class WalletRequestType(val apiValue: String) {
    RECHARGE("RECHARGE"),
    WITHDRAWAL("WITHDRAWAL"),
}

enum class WalletRequestStatus(val apiValue: String) {
    PENDING("PENDING"),
    APPROVED("APPROVED"),
    REJECTED("REJECTED"),
}
