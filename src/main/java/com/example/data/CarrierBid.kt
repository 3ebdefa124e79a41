/*
 * Maps one carrier bid to a Firestore document through the SDK's object mapping. Every property
 * has a default, which gives the class the no-argument constructor Firestore needs to deserialize
 * it. @DocumentId fills id from the document's path, and a null createdAt or updatedAt is replaced
 * with server time on write.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are skipped instead of being reported during mapping.
 */
@IgnoreExtraProperties
data class CarrierBid(
    @DocumentId val id: String = "",
    val userId: String = "",
    val tripCode: String = "#TW-8842",
    val carrierName: String = "",
    val tierLabel: String = "",
    val rating: Double = 4.8,
    val tripsCompleted: String = "1,000+ trips",
    val driverName: String = "",
    val vehicleInfo: String = "",
    val distanceInfo: String = "",
    val pickupInfo: String = "",
    val deliveryInfo: String = "",
    val quotedFare: Long = 14000L,
    val counterFare: Long = 0L,
    val badgeTag: String = "",
    val bonusNote: String = "",
    val status: String = "OPEN",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
    val marketplaceBacked: Boolean = false,
    val tripId: String = "",
    val shipperId: String = "",
    val carrierId: String = ""
)
