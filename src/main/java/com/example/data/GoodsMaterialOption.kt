/*
 * Immutable data class pairing a goods material with an optional vehicle id.
 */
package com.example.data

data class GoodsMaterialOption(
    val name: String,
    val group: String,
    val handlingTag: String,
    val recommendedVehicleId: String? = null
)
