/*
 * Maps a driver's status to a sort rank; any value other than the two listed gets rank 2.
 */
package com.example.data

/** Drivers on a trip come first, then available ones, then all others. */
internal object FleetDriversStatusKey : (FleetDriver) -> Comparable<*> {
    override fun invoke(driver: FleetDriver): Comparable<*> = when (driver.status) {
        "ON_TRIP" -> 0
        "AVAILABLE" -> 1
        else -> 2
    }
}
