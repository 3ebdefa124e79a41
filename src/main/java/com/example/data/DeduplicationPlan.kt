/*
 * Splits items of any type into the ones kept and the ones to delete.
 */
package com.example.data

data class DeduplicationPlan<T>(
    val survivors: List<T>,
    val duplicatesToDelete: List<T>
)
