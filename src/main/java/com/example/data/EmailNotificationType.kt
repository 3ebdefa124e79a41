/*
 * Catalogues the email notification categories. Each entry pairs the string exchanged with the API
 * with a display label and a description. fromApi turns incoming strings back into entries, and
 * the companion lists the entries users may switch on or off.
 */
package com.example.data

/**
 * apiValue is a separate string from the constant name, so renaming a constant does not change
 * what is sent to or read from the API.
 */
enum class EmailNotificationType(
    val apiValue: String,
    val label: String,
    val description: String
) {
    BOOKING_DISPATCH(
        apiValue = "BOOKING_DISPATCH",
        label = "Bookings & Dispatch",
        description = "Instant confirmation email when a new truck load is posted"
    ),
    BID_UPDATES(
        apiValue = "BID_UPDATES",
        label = "Carrier Bids & Escrows",
        description = "Alerts when carrier quotes are accepted or escrow locks"
    ),
    POD_SETTLEMENT(
        apiValue = "POD_SETTLEMENT",
        label = "POD & Payout Settlement",
        description = "Digital POD verification, GST summary & net Wallet credit email"
    ),
    WALLET_UPI(
        apiValue = "WALLET_UPI",
        label = "Wallet & UPI Approvals",
        description = "UPI recharge/withdrawal submission & Admin approval updates"
    ),
    KYC_SECURITY(
        apiValue = "KYC_SECURITY",
        label = "KYC & Account Security",
        description = "KYC submission, verification approval & security alerts"
    ),
    APP_RELEASE(
        apiValue = "APP_RELEASE",
        label = "New App Version Launches",
        description = "Release notes & download link whenever a new Truckwala version launches"
    ),
    SYSTEM_ANNOUNCEMENT(
        apiValue = "SYSTEM_ANNOUNCEMENT",
        label = "System & Corridor Notices",
        description = "Platform announcements, test emails & corridor alerts"
    );

    companion object {
        /**
         * Matches apiValue exactly and case-sensitively. Null, blank or unknown input such as
         * "wallet_upi" falls back to SYSTEM_ANNOUNCEMENT instead of throwing, so callers never get
         * null.
         */
        fun fromApi(raw: String?): EmailNotificationType =
            entries.find { it.apiValue == raw } ?: SYSTEM_ANNOUNCEMENT

        /** Every type is toggleable. */
        val toggleablePreferences: List<EmailNotificationType> = entries.toList()
    }
}
