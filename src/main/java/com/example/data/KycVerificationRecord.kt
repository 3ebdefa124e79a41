/*
 * Holds one KYC submission as a Firestore document, with identity, payout and document-name fields
 * plus review status and risk results. Firestore fills id from the document path and, when either
 * timestamp is null on write, stamps it with server time.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor Firestore's
 * object mapping needs. Stored fields with no matching property are ignored when reading.
 */
@IgnoreExtraProperties
data class KycVerificationRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val role: String = PortalRole.SHIPPER.apiValue,
    val legalName: String = "",
    val businessName: String = "",
    val panNumber: String = "",
    val aadhaarMasked: String = "",
    val aadhaarHash: String = "",
    val gstin: String = "",
    val drivingLicenseNumber: String = "",
    val drivingLicenseExpiry: String = "",
    val vehicleRcNumber: String = "",
    val bankIfsc: String = "",
    val upiId: String = "",
    val registeredAddress: String = "",
    val emergencyPhone: String = "",
    val primaryDocName: String = "",
    val secondaryDocName: String = "",
    val selfieDocName: String = "",
    val gstinPanMatched: Boolean = false,
    val riskScore: Int = 0,
    val riskFlags: String = "",
    val status: String = KycStatus.PENDING_REVIEW.apiValue,
    val reviewNotes: String = "",
    val reviewedBy: String = "",
    @ServerTimestamp val submittedAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
