/*
 * Enumerates secondary screen identifiers, with NONE declared first so its ordinal is zero.
 */
package com.example.ui

enum class SubScreen {
    NONE,
    TRIP_POD,
    TAX_INVOICE,
    REPORTS,
    FLEET_MANAGEMENT,
    WALLET,
    KYC_VERIFICATION,
    WHATSAPP_ALERTS,
    EMAIL_NOTIFICATIONS,
    APP_ANALYSIS
}
