/*
 * Bundles a distance, a transit time and a highway tag into one immutable value.
 */
package com.example.data

data class CorridorEstimate(
    val distanceKm: Long,
    val transitHours: Long,
    val highwayTag: String
)
