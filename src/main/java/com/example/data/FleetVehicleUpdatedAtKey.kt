/*
 * Sort key that puts the most recently updated vehicles first by negating timestamp seconds.
 */
package com.example.data

object FleetVehicleUpdatedAtKey : (FleetVehicle) -> Comparable<*> {
    /**
     * For example, 200 gives -200, which sorts before 100 giving -100; a null gives 0, after every
     * positive time.
     */
    override fun invoke(vehicle: FleetVehicle): Comparable<*> = -(vehicle.updatedAt?.seconds ?: 0L)
}
