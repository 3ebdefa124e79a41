/*
 * Wraps another comparator and looks at creation time only when that comparator reports a tie.
 */
package com.example.data

// Breaks ties of the previous comparator by creation time, newest first.
class PasswordRecoveryRequestCreatedAtComparator(
    private val previousComparator: Comparator<PasswordRecoveryRequest>
) : Comparator<PasswordRecoveryRequest> {
    override fun compare(a: PasswordRecoveryRequest, b: PasswordRecoveryRequest): Int {
        val statusOrder = previousComparator.compare(a, b)
        if (statusOrder != 0) return statusOrder
        // The arguments are swapped so that larger seconds sort first, and a missing timestamp
        // counts as 0: for example, 200 comes before 100, which comes before null.
        return compareValues(
            b.createdAt?.seconds ?: 0L,
            a.createdAt?.seconds ?: 0L
        )
    }
}
