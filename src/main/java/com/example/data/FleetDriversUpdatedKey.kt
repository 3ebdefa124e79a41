/*
 * Only whole seconds count, and a missing updatedAt counts as 0 so it sorts after any positive
 * time; for example, 200 becomes -200 and precedes 100's -100.
 */
package com.example.data

/** Negated update time so that the most recently updated driver sorts first. */
internal object FleetDriversUpdatedKey : (FleetDriver) -> Comparable<*> {
    override fun invoke(driver: FleetDriver): Comparable<*> = -(driver.updatedAt?.seconds ?: 0L)
}
