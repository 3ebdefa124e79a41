/*
 * Provides the step that combines shared and own load lists.
 */
package com.example.data

// Merges shared and own loads, then keeps only the deduplication survivors.
internal fun combineLoads(sharedLoads: List<LoadItem>, ownLoads: List<LoadItem>): List<LoadItem> {
    // Shared loads come first, and this is the order the deduplication planner sees.
    val mergedLoads = sharedLoads + ownLoads
    return DataIntegrityDiagnostics.planLoadDeduplication(mergedLoads).survivors
}
