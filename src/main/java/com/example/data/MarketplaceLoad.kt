/*
 * Turns a Firestore load document into two models: a carrier-facing LoadItem and a TripRecord.
 * Firestore fills `id` from the document path through DocumentId, drops unknown fields through
 * IgnoreExtraProperties, and sets null ServerTimestamp fields on write. Both conversions replace
 * blank text with fixed fallbacks. `id` and `tripId` fill in for each other, so either one alone
 * is enough to identify the trip.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor that Firestore
 * deserialization needs, and a field missing from the document keeps its default, such as an
 * offerAmount of 14800. Fee, TDS and payout amounts default to zero and are only copied here,
 * never computed.
 */
@IgnoreExtraProperties
data class MarketplaceLoad(
    @DocumentId
    val id: String = "",
    val tripId: String = "",
    val tripCode: String = "",
    val shipperId: String = "",
    val shipperName: String = "",
    val origin: String = "",
    val originCity: String = "",
    val originHub: String = "",
    val destination: String = "",
    val destinationCity: String = "",
    val destinationHub: String = "",
    val distanceKm: Long = 524,
    val transitHours: Long = 11,
    val scheduleSlot: String = "Today • Immediate",
    val goodsCategory: String = "Industrial Machinery",
    val vehicleType: String = "14ft Open / 4 Ton",
    val weightTons: String = "4 Ton",
    val offerAmount: Long = 14800L,
    val myBidAmount: Long = 0L,
    val platformFeePercent: Double = 2.0,
    val platformFeeMode: String = PlatformFeeMode.CARRIER_DEDUCTION.apiValue,
    val platformFeeAmount: Long = 0L,
    val shipperFeeAmount: Long = 0L,
    val carrierFeeAmount: Long = 0L,
    val tdsPercent: Double = 1.0,
    val tdsAmount: Long = 0L,
    val netCarrierPayout: Long = 0L,
    val immediateDispatch: Boolean = true,
    val status: String = "AVAILABLE",
    val tripStatus: String = "BIDDING",
    val assignedCarrierId: String = "",
    val assignedCarrierName: String = "",
    val podSubmitted: Boolean = false,
    val escrowReleased: Boolean = false,
    val ewayBillNumber: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * Builds a LoadItem flagged as coming from the shipper flow. Distance and offer price are
     * clamped to at least 1. `pickupNote` appends the assigned carrier's name when there is
     * one, otherwise a live-booking tag.
     */
    fun toLoadItem(): LoadItem {
        // When the city and hub fields are blank, they are split out of `origin` or `destination`
        // at the first comma. For example, "Pune, Chakan" gives city "Pune" and hub "Chakan".
        // "Pune" with no comma gives city "Pune" and hub "Main Logistics Hub", because
        // substringBefore returns the whole string and substringAfter returns its fallback.
        return LoadItem(
            id = id.ifBlank { tripId },
            userId = shipperId,
            tagLabel = "LIVE SHIPPER BOOKING · $tripCode",
            shipperName = shipperName.ifBlank { "Verified Shipper" },
            shipperRating = 4.9,
            originCity = originCity.ifBlank { origin.substringBefore(",").trim() },
            originHub = originHub.ifBlank { origin.substringAfter(",", "Main Logistics Hub").trim() },
            destinationCity = destinationCity.ifBlank { destination.substringBefore(",").trim() },
            destinationHub = destinationHub.ifBlank { destination.substringAfter(",", "Industrial Delivery Zone").trim() },
            distanceKm = distanceKm.coerceAtLeast(1L),
            routeTag = "Direct · ${transitHours}h",
            cargoType = goodsCategory.ifBlank { "General Freight" },
            weightTons = weightTons.ifBlank { "4 Ton" },
            vehicleReq = vehicleType.ifBlank { "14ft Open / 4 Ton" },
            pickupNote = scheduleSlot.ifBlank { "Today • Immediate" } + if (assignedCarrierName.isNotBlank()) " · Carrier: $assignedCarrierName" else " · Live Shipper Booking",
            offerAmount = offerAmount.coerceAtLeast(1L),
            myBidAmount = myBidAmount,
            immediateDispatch = immediateDispatch,
            status = status,
            createdAt = createdAt,
            updatedAt = updatedAt,
            marketplaceBacked = true,
            tripId = tripId.ifBlank { id },
            tripCode = tripCode,
            shipperId = shipperId,
            assignedCarrierId = assignedCarrierId,
            assignedCarrierName = assignedCarrierName,
            tripStatus = tripStatus
        )
    }

    /**
     * Builds a TripRecord and rejoins the city and hub as "city, hub" when `origin` or
     * `destination` is blank, which reverses the split in toLoadItem. The bid becomes the agreed
     * amount only when status is "ACCEPTED" and myBidAmount is above zero. So an accepted bid of
     * 13500 against an offer of 14800 gives 13500, and a bid of 0 gives 14800.
     */
    fun toTripRecord(): TripRecord {
        // A blank carrier name produces "Awaiting Carrier" and "Open for Carrier Bids", and a
        // blank tripStatus becomes "BIDDING". Here transitHours is clamped to at least 1, unlike
        // the routeTag text in toLoadItem.
        return TripRecord(
            id = tripId.ifBlank { id },
            userId = shipperId,
            tripCode = tripCode,
            origin = if (origin.isBlank()) "$originCity, $originHub" else origin,
            destination = if (destination.isBlank()) "$destinationCity, $destinationHub" else destination,
            distanceKm = distanceKm.coerceAtLeast(1L),
            transitHours = transitHours.coerceAtLeast(1L),
            scheduleSlot = scheduleSlot,
            goodsCategory = goodsCategory,
            vehicleType = vehicleType,
            vehiclePlate = if (assignedCarrierName.isNotBlank()) "Assigned Carrier Fleet" else "Assigning Fleet",
            driverName = assignedCarrierName.ifBlank { "Awaiting Carrier" },
            carrierName = assignedCarrierName.ifBlank { "Open for Carrier Bids" },
            baseFare = offerAmount,
            totalFare = if (status == "ACCEPTED" && myBidAmount > 0) myBidAmount else offerAmount,
            platformFeePercent = platformFeePercent,
            platformFeeMode = platformFeeMode,
            platformFeeAmount = platformFeeAmount,
            shipperFeeAmount = shipperFeeAmount,
            carrierFeeAmount = carrierFeeAmount,
            tdsPercent = tdsPercent,
            tdsAmount = tdsAmount,
            netCarrierPayout = netCarrierPayout,
            transitInsurance = true,
            loadingHelper = false,
            gstInvoiceRequired = true,
            status = tripStatus.ifBlank { "BIDDING" },
            podPin = "",
            podSubmitted = podSubmitted,
            escrowReleased = escrowReleased,
            ewayBillNumber = ewayBillNumber,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
