/*
 * Firestore model for a fleet driver. Every property has a default, so the SDK can build it
 * without arguments, and missing fields take those defaults. @DocumentId fills id from the
 * document, and @IgnoreExtraProperties skips unknown stored fields.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class FleetDriver(
    @DocumentId val id: String = "",
    val userId: String = "",
    val fullName: String = "",
    val phoneNumber: String = "",
    val licenseNumber: String = "",
    val licenseExpiry: String = "Nov 2028",
    val experienceYears: Long = 5,
    val rating: Double = 4.8,
    val status: String = "AVAILABLE",
    val kycVerified: Boolean = true,
    val assignedVehicleId: String = "",
    val assignedVehiclePlate: String = "",
    val homeHub: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
