/*
 * Turns a flow of query snapshots into a flow of RoleInvite lists by collecting the source through
 * RoleInvitesCollector.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoleInvitesFlow(private val source: Flow<QuerySnapshot?>) : Flow<List<RoleInvite>> {
    override suspend fun collect(collector: FlowCollector<List<RoleInvite>>) {
        source.collect(RoleInvitesCollector(collector))
    }
}
