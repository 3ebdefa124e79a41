/*
 * Adapts an untyped collector: each emitted value is cast to a Firestore QuerySnapshot, mapped to
 * RoleInvite objects, and passed downstream as a list.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class RoleInvitesCollector(private val collector: FlowCollector<List<RoleInvite>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // ESTIMATE makes server timestamps that are still pending read as local estimates rather
        // than null.
        collector.emit(
            (value as QuerySnapshot).toObjects(
                RoleInvite::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        )
    }
}
