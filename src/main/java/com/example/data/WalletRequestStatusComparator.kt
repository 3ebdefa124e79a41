/*
 * Ranks wallet approval requests by status only, so requests with equal rank compare as zero and
 * another comparator can break the tie.
 */
package com.example.data

class WalletRequestStatusComparator : Comparator<WalletApprovalRequest> {
    override fun compare(a: WalletApprovalRequest, b: WalletApprovalRequest): Int {
        // Pending first, then approved, then any other status
        val statusRank = { item: WalletApprovalRequest ->
            when (item.status) {
                WalletRequestStatus.PENDING.apiValue -> 0
                WalletRequestStatus.APPROVED.apiValue -> 1
                else -> 2
            }
        }
        // Pending (0) against approved (1) yields a negative result, and any unknown status string
        // ranks 2.
        return compareValues(statusRank(a), statusRank(b))
    }
}
