/*
 * Maps a Firestore bid document onto a Kotlin value and converts it into a CarrierBid. Every
 * property has a default, so Kotlin generates the no-argument constructor that Firestore's mapping
 * uses. The id is filled from the document id, and both timestamps are set by the server on write.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields that match no property are skipped without a warning.
 */
@IgnoreExtraProperties

data class MarketplaceBid(
    @DocumentId val id: String = "",
    val tripId: String = "",
    val tripCode: String = "",
    val shipperId: String = "",
    val carrierId: String = "",
    val carrierName: String = "",
    val tierLabel: String = "VERIFIED TRANSPORTER",
    val rating: Double = 4.9,
    val tripsCompleted: String = "120+ trips",
    val driverName: String = "",
    val vehicleInfo: String = "",
    val pickupInfo: String = "",
    val deliveryInfo: String = "",
    val quotedFare: Long = 0L,
    val counterFare: Long = 0L,
    val badgeTag: String = "Live Carrier Bid",
    val bonusNote: String = "Direct bid from Truckwala Load Board",
    val status: String = "OPEN",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Builds a live CarrierBid owned by the trip's shipper: userId holds the shipper id, tripCode
     * and tripId the trip's code and id, and carrierId the bidding transporter. The distance line
     * is always the fixed marketplace label.
     */
    fun toCarrierBid(): CarrierBid = CarrierBid(
        id = id,
        userId = shipperId,          // shipper of the trip
        tripCode = tripCode,
        carrierName = carrierName,
        tierLabel = tierLabel,
        rating = rating,
        tripsCompleted = tripsCompleted,
        driverName = driverName,
        vehicleInfo = vehicleInfo,
        distanceInfo = "Live Marketplace Carrier",
        pickupInfo = pickupInfo,
        deliveryInfo = deliveryInfo,
        quotedFare = quotedFare,
        counterFare = counterFare,
        badgeTag = badgeTag,
        bonusNote = bonusNote,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt,
        marketplaceBacked = true,
        carrierId = carrierId,
        tripId = tripId,
        shipperId = shipperId
    )
}
