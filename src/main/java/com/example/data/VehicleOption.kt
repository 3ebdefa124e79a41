/*
 * Describes one vehicle choice with its capacity and fare components.
 */
package com.example.data

data class VehicleOption(
    val id: String,
    val title: String,
    val badge: String,
    val subtitle: String,
    val category: String,
    val capacityTons: Double,
    val baseFare: Long,
    val fuelSurcharge: Long,
    val tollTax: Long,
    val isBestMatch: Boolean = false,
) {
    /**
     * Recomputed on each read, e.g. 1000 + 200 + 50 gives 1250.
     */
    val estimatedFare: Long
        get() = baseFare + fuelSurcharge + tollTax
}
