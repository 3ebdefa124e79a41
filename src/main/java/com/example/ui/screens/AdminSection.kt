/*
 * Seven admin sections, each paired with a fixed English label string.
 */
package com.example.ui.screens

/** Admin workspace tab. */
internal enum class AdminSection(val label: String) {
    USERS("Users"),
    RECOVERY("Recovery"),
    KYC("KYC"),
    WALLET("Wallet"),
    BOOKINGS("Bookings"),
    SYSTEM("System"),
    AUDIT("Audit")
}
