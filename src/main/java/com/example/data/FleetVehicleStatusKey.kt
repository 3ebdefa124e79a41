/*
 * Gives a sort key that ranks vehicles by their status string, for use with sortedBy or compareBy.
 */
package com.example.data

object FleetVehicleStatusKey : (FleetVehicle) -> Comparable<*> {
    // Vehicles on a trip sort first, then available ones, then all others.
    override fun invoke(vehicle: FleetVehicle): Comparable<*> = when (vehicle.status) {
        "ON_TRIP" -> 0
        "AVAILABLE" -> 1
        else -> 2
    }
}
