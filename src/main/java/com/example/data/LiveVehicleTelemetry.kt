/*
 * Holds one vehicle's live position for a trip, mapped to and from a Firestore document. Every
 * field has a default, so Firestore can build it without arguments.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read. The id is filled from the document ID, and a null
 * updatedAt is set to server time on write.
 */
@IgnoreExtraProperties
data class LiveVehicleTelemetry(
    @DocumentId val id: String = "",
    val tripId: String = "",
    val tripCode: String = "",
    val shipperId: String = "",
    val carrierId: String = "",
    val driverUid: String = "",
    val driverName: String = "",
    val vehiclePlate: String = "",
    val vehicleType: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speedKmh: Double = 0.0,
    val headingDeg: Double = 0.0,
    val accuracyMeters: Double = 0.0,
    val locationLabel: String = "",
    val gpsSource: String = "DRIVER_GPS",
    val trackingActive: Boolean = false,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
