/*
 * Holds one position reading with speed, heading, accuracy, provider and timestamp.
 */
package com.example.data

data class DeviceGpsFix(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double,
    val headingDeg: Double,
    val accuracyMeters: Double,
    val provider: String,
    val timestampMs: Long
)
