/*
 * Holds one Firestore record of a trip's fee settlement. It has the same amount fields as
 * PlatformFeeBreakdown, plus trip, party and settler identifiers.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every field has a default, so Firestore can build the object with no arguments. Unknown stored
 * fields are ignored, id is filled from the document ID, and a null createdAt is set by the server
 * on write.
 */
@IgnoreExtraProperties
data class PlatformFeeLedgerEntry(
    @DocumentId val id: String = "",
    val tripId: String = "",
    val tripCode: String = "",
    val shipperId: String = "",
    val carrierId: String = "",
    val carrierName: String = "",
    val grossFare: Long = 0L,
    val platformFeePercent: Double = 2.0,
    val platformFeeMode: String = PlatformFeeMode.CARRIER_DEDUCTION.apiValue,
    val shipperFeeAmount: Long = 0L,
    val carrierFeeAmount: Long = 0L,
    val totalPlatformFee: Long = 0L,
    val tdsPercent: Double = 1.0,
    val tdsAmount: Long = 0L,
    val netCarrierPayout: Long = 0L,
    val settledByUid: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null
)
