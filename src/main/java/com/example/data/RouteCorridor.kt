/*
 * Plain value pairing an origin and destination with distance, transit hours and highway tag.
 */
package com.example.data

data class RouteCorridor(
    val origin: String,
    val destination: String,
    val distanceKm: Long,
    val transitHours: Long,
    val highwayTag: String
)
