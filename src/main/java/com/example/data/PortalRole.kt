/*
 * Defines the four portal access roles, each carrying its wire value, display texts, whether it
 * can be picked at login, and a list of capability lines. The companion object turns API strings
 * back into roles and precomputes the subset shown on the public login screen. Both companion
 * members rely on the `entries` declaration order and on the `apiValue` and `selectableOnLogin`
 * fields.
 */
package com.example.data

/** Access tiers for the marketplace — public roles plus elevated System Admin. */
enum class PortalRole(
    val apiValue: String,
    val label: String,
    val shortLabel: String,
    val perkLine: String,
    /** Whether the role can be picked on the public login screen. */
    val selectableOnLogin: Boolean,
    val capabilities: List<String>
) {
    /**
     * ADMIN is the only role with selectableOnLogin false, so publicLoginRoles never contains it
     * and it can only arrive through fromApi.
     */
    ADMIN(
        apiValue = "ADMIN",
        label = "System Admin",
        shortLabel = "Admin",
        perkLine = "Full system control, user roles, escrow overrides & audit logs",
        selectableOnLogin = false,
        capabilities = listOf(
            "Manage all users, assign roles & suspend accounts",
            "Grant or revoke System Admin privileges",
            "Configure platform fees, TDS & global dispatch policies",
            "Inspect & override any trip status or escrow settlement",
            "Review immutable security & governance audit logs"
        )
    ),
    SHIPPER(
        apiValue = "SHIPPER",
        label = "Shipper",
        shortLabel = "Shipper",
        perkLine = "Instant spot rates, live GPS telematics & GST e-invoices",
        selectableOnLogin = true,
        capabilities = listOf(
            "Post truck bookings with guaranteed spot fares",
            "Negotiate & accept carrier bids with escrow protection",
            "Track live NH corridor GPS telemetry & POD handover",
            "Export NIC-synced GST Tax Invoices & TDS Form 16A"
        )
    ),
    FLEET_OWNER(
        apiValue = "FLEET_OWNER",
        label = "Fleet Owner",
        shortLabel = "Fleet",
        perkLine = "Verified corporate loads, FASTag reserve & instant payouts",
        selectableOnLogin = true,
        capabilities = listOf(
            "Browse & bid on priority corporate Load Board freight",
            "List empty return trucks to eliminate deadhead mileage",
            "Recharge & withdraw Truckwala Wallet via UPI · Wallet-only settlements",
            "Monitor active fleet bids, quotes & corridor telematics"
        )
    ),
    PILOT_DRIVER(
        apiValue = "PILOT_DRIVER",
        label = "Pilot/Driver",
        shortLabel = "Pilot",
        perkLine = "Live NH corridor guidance, digital POD & instant Wallet settlement",
        selectableOnLogin = true,
        capabilities = listOf(
            "Follow live NH corridor route, toll & weigh-bridge telemetry",
            "Complete Step 4 digital POD & e-Way Bill handover",
            "Receive instant Wallet-only freight settlements & withdraw via UPI"
        )
    );

    companion object {
        /**
         * The match is exact and case-sensitive on apiValue. A null, blank, lower-case or unknown
         * string falls back to SHIPPER rather than failing. For example, "ADMIN" yields ADMIN,
         * while "admin" yields SHIPPER.
         */
        fun fromApi(raw: String?): PortalRole =
            entries.find { it.apiValue == raw } ?: SHIPPER

        /**
         * This list is built once when the companion initialises. It keeps declaration order, so
         * it is SHIPPER, FLEET_OWNER, PILOT_DRIVER.
         */
        val publicLoginRoles: List<PortalRole> = entries.filter { it.selectableOnLogin }
    }
}
