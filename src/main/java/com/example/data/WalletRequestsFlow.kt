/*
 * Turns a flow of Firestore query snapshots into a flow of wallet approval request lists; each
 * collection wraps its downstream collector afresh.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WalletRequestsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<WalletApprovalRequest>> {
    override suspend fun collect(collector: FlowCollector<List<WalletApprovalRequest>>) {
        source.collect(WalletRequestsCollector(collector))
    }
}
