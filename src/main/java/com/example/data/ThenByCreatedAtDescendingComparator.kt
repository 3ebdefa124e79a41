/*
 * Adds a tie-breaker to another comparator: only when it returns zero are requests ordered newest
 * first.
 */
package com.example.data

class ThenByCreatedAtDescendingComparator(
    private val previous: Comparator<WalletApprovalRequest>
) : Comparator<WalletApprovalRequest> {
    override fun compare(a: WalletApprovalRequest, b: WalletApprovalRequest): Int {
        val baseCompare = previous.compare(a, b)
        // Swapping b and a gives descending seconds, and a null createdAt counts as 0, so it sorts
        // last.
        return if (baseCompare != 0) baseCompare else compareValues(b.createdAt?.seconds ?: 0L, a.createdAt?.seconds ?: 0L)
    }
}
