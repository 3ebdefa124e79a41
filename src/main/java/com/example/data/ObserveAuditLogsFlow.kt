/*
 * Maps a flow of Firestore query snapshots to a flow of audit log lists, which
 * ObserveAuditLogsCollector converts and sorts.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAuditLogsFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<AuditLogEntry>> {
    override suspend fun collect(collector: FlowCollector<List<AuditLogEntry>>) {
        source.collect(ObserveAuditLogsCollector(collector))
    }
}
