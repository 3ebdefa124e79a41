/*
 * Recovery request states; fromApi matches case-insensitively and maps null or unknown input to
 * PENDING.
 */
package com.example.data

enum class RecoveryRequestStatus(val apiValue: String, val label: String) {
    PENDING("PENDING", "Pending"),
    RESOLVED("RESOLVED", "Resolved"),
    REJECTED("REJECTED", "Rejected");

    companion object {
        fun fromApi(raw: String?): RecoveryRequestStatus =
            entries.find { it.apiValue.equals(raw, ignoreCase = true) } ?: PENDING
    }
}
