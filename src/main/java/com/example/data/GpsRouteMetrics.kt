/*
 * Immutable data class holding route distances as Long values, progress values as Float values,
 * and two display strings, with no logic of its own.
 */
package com.example.data

data class GpsRouteMetrics(
    val totalDistanceKm: Long,
    val coveredKm: Long,
    val remainingKm: Long,
    val progressFraction: Float,
    val offRouteKm: Long,
    val etaLabel: String,
    val compassDirection: String,
    val relativeProgressAlongLine: Float,
    val crossTrackNormalized: Float
)
