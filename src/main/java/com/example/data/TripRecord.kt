/*
 * Holds one freight trip as a Firestore document, read and written field by field by name. Every
 * property has a default, so Kotlin gives the class the no-argument constructor that Firestore
 * needs to rebuild it from a snapshot. The platform fee mode is stored as the enum's string value
 * rather than as the enum itself.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are skipped on read. The id comes from the document's
 * ID and is not stored as a field. The two timestamps are set by the server when they are null on
 * write.
 */
@IgnoreExtraProperties
data class TripRecord(
    @DocumentId val id: String = "",
    val userId: String = "",

    // Details
    val tripCode: String = "#TW-8842",
    val origin: String = "",
    val destination: String = "",
    val distanceKm: Long = 524,
    val transitHours: Long = 11,
    val scheduleSlot: String = "Today • Immediate",

    // Cargo and carrier
    val goodsCategory: String = "Industrial Machinery",
    val vehicleType: String = "14ft Open / 4 Ton",
    val vehiclePlate: String = "MH-04-GP-8821",
    val driverName: String = "Vikram Desai",
    val carrierName: String = "Apex National Roadways",

    // Fare
    val baseFare: Long = 13500,
    val totalFare: Long = 14800,
    val platformFeePercent: Double = 2.0,
    val platformFeeMode: String = PlatformFeeMode.CARRIER_DEDUCTION.apiValue,
    val platformFeeAmount: Long = 0,
    val shipperFeeAmount: Long = 0,
    val carrierFeeAmount: Long = 0,
    val tdsPercent: Double = 1.0,
    val tdsAmount: Long = 0,
    val netCarrierPayout: Long = 0,
    val transitInsurance: Boolean = true,
    val loadingHelper: Boolean = false,
    val gstInvoiceRequired: Boolean = true,

    // Logistics State
    val status: String = "IN_TRANSIT",
    val podPin: String = "4892",
    val podSubmitted: Boolean = false,
    val escrowReleased: Boolean = false,
    val ewayBillNumber: String = "2410 8892 1104",

    // Timestamps
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
