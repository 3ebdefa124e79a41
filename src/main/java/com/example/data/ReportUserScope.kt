/*
 * Lists the report export scopes: one per role plus a consolidated ALL_ROLES view, each with an
 * API key, titles, a file-name slug and a description. The companion object maps a PortalRole to
 * its default scope and decides which scopes a user may choose. The admin flag is passed in
 * separately from the role, so the choice list depends on isAdmin rather than on the role itself.
 */
package com.example.data

/** Analytics / report export scope — role-specific vs consolidated platform view (admin only). */
enum class ReportUserScope(
    val apiKey: String,
    val title: String,
    val shortLabel: String,
    val fileSlug: String,
    val description: String
) {
    ALL_ROLES(
        apiKey = "ALL_ROLES",
        title = "All User Types Consolidated Report",
        shortLabel = "All Users",
        fileSlug = "All_Users",
        description = "Platform-wide breakdown across Shippers, Fleet Owners, Pilots/Drivers & System Admins."
    ),
    SHIPPER(
        apiKey = "SHIPPER",
        title = "Shipper Consignments & Spend Report",
        shortLabel = "Shipper",
        fileSlug = "Shipper",
        description = "Freight bookings, carrier bids, corridor spend, GST invoices & POD settlement status."
    ),
    FLEET_OWNER(
        apiKey = "FLEET_OWNER",
        title = "Fleet Owner Loads & Earnings Report",
        shortLabel = "Fleet Owner",
        fileSlug = "Fleet_Owner",
        description = "Corporate Load Board matches, carrier quotes, return truck listings, wallet & FASTag reserves."
    ),
    PILOT_DRIVER(
        apiKey = "PILOT_DRIVER",
        title = "Pilot / Driver Trips & Payouts Report",
        shortLabel = "Pilot/Driver",
        fileSlug = "Pilot_Driver",
        description = "Assigned NH corridor trips, POD handover logs, e-Way Bills & Wallet-only payout balance."
    ),
    ADMIN(
        apiKey = "ADMIN",
        title = "System Admin Governance & Audit Report",
        shortLabel = "System Admin",
        fileSlug = "System_Admin",
        description = "Admin accounts, platform commercial policies, fee/TDS config & immutable governance audit trail."
    );

    companion object {
        /**
         * ADMIN maps to the consolidated ALL_ROLES scope, not to the ADMIN scope. Because this
         * `when` is exhaustive with no else branch, adding a PortalRole entry will not compile
         * until it is mapped here.
         */
        fun fromPortalRole(role: PortalRole): ReportUserScope = when (role) {
            PortalRole.SHIPPER -> SHIPPER
            PortalRole.FLEET_OWNER -> FLEET_OWNER
            PortalRole.PILOT_DRIVER -> PILOT_DRIVER
            PortalRole.ADMIN -> ALL_ROLES
        }

        /**
         * When isAdmin is true, all five scopes are returned in this fixed order and effectiveRole
         * is ignored. Otherwise the list has exactly one scope, so a non-admin whose effectiveRole
         * is ADMIN receives only ALL_ROLES.
         */
        fun availableScopes(effectiveRole: PortalRole, isAdmin: Boolean): List<ReportUserScope> =
            if (isAdmin) {
                listOf(ALL_ROLES, SHIPPER, FLEET_OWNER, PILOT_DRIVER, ADMIN)
            } else {
                listOf(fromPortalRole(effectiveRole))
            }
    }
}
