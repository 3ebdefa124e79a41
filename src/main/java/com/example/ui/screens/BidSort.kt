/*
 * Three orderings for bids, each carrying a fixed English label.
 */
package com.example.ui.screens

internal enum class BidSort(val label: String) {
    LOWEST_FARE("Lowest Fare"),
    TOP_RATED("Top Rated"),
    FASTEST("Fastest Delivery")
}
