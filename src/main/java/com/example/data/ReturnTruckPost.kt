/*
 * Maps a Firestore document for a truck's return-trip listing, holding its route, vehicle type,
 * available date and expected rate, to a Kotlin value.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped, id is taken from the document path, and null timestamps get
 * filled by the server on write.
 */
@IgnoreExtraProperties
data class ReturnTruckPost(
    @DocumentId val id: String = "",
    val userId: String = "",
    val originCity: String = "",
    val destinationCity: String = "",
    val vehicleType: String = "",
    val availableDate: String = "",
    val expectedRate: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
