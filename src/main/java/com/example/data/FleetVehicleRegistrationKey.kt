/*
 * Sort key that orders vehicles by registration number, ignoring letter case.
 */
package com.example.data

object FleetVehicleRegistrationKey : (FleetVehicle) -> Comparable<*> {
    override fun invoke(vehicle: FleetVehicle): Comparable<*> = vehicle.registrationNumber.uppercase()
}
