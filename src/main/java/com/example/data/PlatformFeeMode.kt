/*
 * Lists the three ways the platform fee is charged. Each entry carries the exact string stored in
 * fee maps and ledger entries, plus display text.
 */
package com.example.data

enum class PlatformFeeMode(
    val apiValue: String,
    val shortLabel: String,
    val description: String
) {
    CARRIER_DEDUCTION(
        apiValue = "CARRIER_DEDUCTION",
        shortLabel = "Carrier Deducts",
        description = "Deducted from Carrier/Driver Wallet payout at POD settlement"
    ),
    SHIPPER_ADDON(
        apiValue = "SHIPPER_ADDON",
        shortLabel = "Shipper Pays",
        description = "Added to Shipper escrow payable; Carrier pays 0% platform fee"
    ),
    SPLIT_50_50(
        apiValue = "SPLIT_50_50",
        shortLabel = "50/50 Split",
        description = "Split equally: 50% added to Shipper escrow & 50% deducted from Carrier"
    );

    companion object {
        /**
         * Matching is exact and case-sensitive, and a null or unknown string falls back to
         * CARRIER_DEDUCTION. Renaming an apiValue therefore changes how already-stored records
         * resolve.
         */
        fun fromApi(raw: String?): PlatformFeeMode =
            entries.find { it.apiValue == raw } ?: CARRIER_DEDUCTION
    }
}
