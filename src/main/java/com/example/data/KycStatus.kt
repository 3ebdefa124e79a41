/*
 * Lists the KYC review states, each with its API string and display label.
 */
package com.example.data

enum class KycStatus(val apiValue: String, val label: String) {
    NOT_STARTED("NOT_STARTED", "Not Submitted"),
    PENDING_REVIEW("PENDING_REVIEW", "Under Review"),
    VERIFIED("VERIFIED", "KYC Verified"),
    REJECTED("REJECTED", "Action Required"),
    FLAGGED_FRAUD("FLAGGED_FRAUD", "Fraud Hold"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, and null or unknown values fall back to
         * NOT_STARTED.
         */
        fun fromApi(raw: String?): KycStatus = entries.find { it.apiValue == raw } ?: NOT_STARTED
    }
}
