/*
 * Lowercasing makes the final tie-break case-insensitive, so "alice" precedes "Bob".
 */
package com.example.data

internal object FleetDriversNameKey : (FleetDriver) -> Comparable<*> {
    override fun invoke(driver: FleetDriver): Comparable<*> = driver.fullName.lowercase()
}
