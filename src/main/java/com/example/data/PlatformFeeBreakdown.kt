/*
 * Holds one freight amount's platform fee split between shipper and carrier, with TDS deduction,
 * escrow total and net carrier payout.
 */
package com.example.data

data class PlatformFeeBreakdown(
    val grossFreight: Long,
    val platformFeePercent: Double,
    val feeMode: PlatformFeeMode,
    val totalPlatformFee: Long,
    val shipperFeeAmount: Long,
    val carrierFeeAmount: Long,
    val shipperEscrowTotal: Long,
    val tdsPercent: Double,
    val tdsAmount: Long,
    val netCarrierPayout: Long,
    val isLockedFromSettlement: Boolean,
)
