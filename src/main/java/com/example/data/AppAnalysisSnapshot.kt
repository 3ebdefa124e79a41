/*
 * Bundles one user's identity, role, language, config, activity counts, balances and KYC standing
 * into a single immutable value.
 */
package com.example.data

import com.example.ui.i18n.AppLanguage

/**
 * Counts are Int while balances and collected fees are Long; as a data class it gets value
 * equality and copy for changing single fields.
 */
data class AppAnalysisSnapshot(
    val userName: String,
    val userEmail: String,
    val effectiveRole: PortalRole,
    val isAdmin: Boolean,
    val activeLanguage: AppLanguage,
    val systemConfig: SystemConfig,
    val totalTrips: Int,
    val inTransitTrips: Int,
    val deliveredTrips: Int,
    val activeBids: Int,
    val loadBoardCount: Int,
    val returnTrucksCount: Int,
    val fleetVehiclesCount: Int,
    val fleetDriversCount: Int,
    val directoryUsersCount: Int,
    val auditLogsCount: Int,
    val walletBalance: Long,
    val fastagBalance: Long,
    val walletTransactionsCount: Int,
    val platformFeeLedgerCount: Int,
    val totalPlatformFeesCollected: Long,
    val whatsappAlertsCount: Int,
    val kycStatus: KycStatus,
    val kycRiskScore: Int
)
