/*
 * Each status string is turned into a rank by matching it against the API values of the pending
 * and resolved statuses, and the two ranks are compared as integers.
 */
package com.example.data

// Orders requests by status: pending first, then resolved, then any other status.
class PasswordRecoveryRequestStatusComparator : Comparator<PasswordRecoveryRequest> {
    override fun compare(a: PasswordRecoveryRequest, b: PasswordRecoveryRequest): Int {
        // A status equal to neither API value gets rank 2, so all such statuses tie with each
        // other.
        val aRank = when (a.status) {
            RecoveryRequestStatus.PENDING.apiValue -> 0
            RecoveryRequestStatus.RESOLVED.apiValue -> 1
            else -> 2
        }
        val bRank = when (b.status) {
            RecoveryRequestStatus.PENDING.apiValue -> 0
            RecoveryRequestStatus.RESOLVED.apiValue -> 1
            else -> 2
        }
        // Equal ranks return 0, which leaves the order to a wrapping comparator.
        return compareValues(aRank, bRank)
    }
}
