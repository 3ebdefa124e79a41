/*
 * Main tabs, each pairing an uppercase subtitle with a shorter mixed-case navigation label.
 */
package com.example.ui

enum class MainTab(val subtitle: String, val navLabel: String) {
    BOOK_TRUCK("BOOK TRUCK", "Book Truck"),
    BIDS_QUOTES("BIDS AND QUOTES", "Bids & Quotes"),
    LIVE_TRACK("LIVE TRACK", "Live Track"),
    LOAD_BOARD("LOAD BOARD", "Load Board"),
    /**
     * Here the subtitle also names drivers, while the label stays shorter.
     */
    FLEET("FLEET & DRIVERS", "Fleet"),
    ADMIN("ADMIN CONSOLE", "Admin")
}
