/*
 * Converts each QuerySnapshot into WalletApprovalRequest objects and sorts them before passing
 * them on, so every downstream list arrives already ordered.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class WalletRequestsCollector(
    private val collector: FlowCollector<List<WalletApprovalRequest>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The comparator chain is built again for every snapshot, with the status comparator
        // passed in as the created-at comparator's inner comparator.
        val requests = (value as QuerySnapshot).toObjects(
            WalletApprovalRequest::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        ).sortedWith(
            ThenByCreatedAtDescendingComparator(WalletRequestStatusComparator())
        )
        collector.emit(requests)
    }
}
