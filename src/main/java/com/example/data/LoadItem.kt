/*
 * Models one freight load as a Firestore document, with every property defaulted so Firestore's
 * object mapping gets the no-argument constructor it needs.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are skipped, not reported. The id is filled from the
 * document's ID, not a stored field. createdAt and updatedAt are set by the server whenever they
 * are null at write time.
 */
@IgnoreExtraProperties
data class LoadItem(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val tagLabel: String = "",
    val shipperName: String = "",
    val shipperRating: Double = 4.9,
    val originCity: String = "",
    val originHub: String = "",
    val destinationCity: String = "",
    val destinationHub: String = "",
    val distanceKm: Long = 524L,
    val routeTag: String = "",
    val cargoType: String = "",
    val weightTons: String = "",
    val vehicleReq: String = "",
    val pickupNote: String = "",
    val offerAmount: Long = 15200L,
    val myBidAmount: Long = 0L,
    val immediateDispatch: Boolean = true,
    val status: String = "AVAILABLE",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
    val marketplaceBacked: Boolean = false,
    val tripId: String = "",
    val tripCode: String = "",
    val shipperId: String = "",
    val assignedCarrierId: String = "",
    val assignedCarrierName: String = "",
    val tripStatus: String = ""
)
