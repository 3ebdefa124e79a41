/*
 * Enumerates the WhatsApp alert categories, each pairing the string stored and sent as its API
 * value with a short label and a longer description for display. Stored strings are turned back
 * into entries by matching the API value, and a fixed subset lists the categories a user may
 * toggle.
 */
package com.example.data

/**
 * The operational WhatsApp alert events, with their API value and display text.
 */
enum class WhatsAppAlertType(
    val apiValue: String,
    val label: String,
    val description: String
) {
    /**
     * Its API value is the default alertType of a new WhatsAppAlertRecord, so a record built
     * without one is filed under this entry.
     */
    BOOKING_DISPATCH(
        "BOOKING_DISPATCH",
        "Booking & Dispatch",
        "Spot booking confirmation, LR/Bilty & assigned truck details"
    ),
    LIVE_GPS(
        "LIVE_GPS",
        "Live GPS Location",
        "Real-time driver & vehicle GPS coordinates + Google Maps link"
    ),
    POD_SETTLEMENT(
        "POD_SETTLEMENT",
        "POD & Wallet Settlement",
        "Step 4 POD verification, escrow release & Wallet credit alert"
    ),
    INVOICE_TDS(
        "INVOICE_TDS",
        "GST Invoice & Form 16A",
        "Tax Invoice PDF, IRN QR hash & TDS Form 16A certificate"
    ),
    WALLET_UPI(
        "WALLET_UPI",
        "Wallet & UPI Ledger",
        "UPI wallet recharge, withdrawal UTR & FASTag transfer alerts"
    ),
    KYC_SECURITY(
        "KYC_SECURITY",
        "KYC & Fraud Safety",
        "KYC verification status, anti-fraud alerts & account security"
    ),
    TEST_ALERT(
        "TEST_ALERT",
        "Test Alert",
        "Verify live WhatsApp connectivity on your registered number"
    ),
    CUSTOM(
        "CUSTOM",
        "Custom Dispatch",
        "Ad-hoc operational message to consignee, driver, or broker"
    );

    /**
     * Lookup is an exact, case-sensitive match on apiValue, and a null never matches; the toggle
     * list omits TEST_ALERT and CUSTOM.
     */
    companion object {
        /** Unknown or missing values map to [CUSTOM]. */
        fun fromApi(raw: String?): WhatsAppAlertType =
            values().firstOrNull { it.apiValue == raw } ?: CUSTOM

        /** Alert types the user can switch on or off. */
        val toggleablePreferences: List<WhatsAppAlertType> = listOf(
            BOOKING_DISPATCH,
            LIVE_GPS,
            POD_SETTLEMENT,
            INVOICE_TDS,
            WALLET_UPI,
            KYC_SECURITY
        )
    }
}
