/*
 * Maps one Firestore vehicle document to a Kotlin object. Every property has a default, which
 * gives the no-argument constructor that Firestore's object mapping needs, and id is filled from
 * the document's own ID rather than from a stored field.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown stored fields are ignored instead of failing the mapping, and fields missing from a
 * document keep these defaults, so the last* position fields stay null.
 */
@IgnoreExtraProperties
data class FleetVehicle(
    @DocumentId val id: String = "",
    val userId: String = "",
    val registrationNumber: String = "",
    val vehicleType: String = "14ft Open / 4 Ton",
    val capacityTons: Double = 4.0,
    val modelYear: String = "Eicher Pro 2049 · 2023",
    val status: String = "AVAILABLE",
    val gpsEnabled: Boolean = true,
    val fastagLinked: Boolean = true,
    val permitType: String = "All India National Permit",
    val insuranceValidTill: String = "Dec 2026",
    val fitnessValidTill: String = "Mar 2027",
    val assignedDriverId: String = "",
    val assignedDriverName: String = "",
    val currentLocation: String = "",
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val lastSpeedKmh: Double? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
