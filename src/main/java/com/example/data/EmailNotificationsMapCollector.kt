/*
 * Turns each upstream QuerySnapshot into an unsorted list of EmailNotificationRecord and forwards
 * exactly one list per snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

/** Maps Firestore query snapshots to lists of [EmailNotificationRecord]. */
internal class EmailNotificationsMapCollector(
    private val downstream: FlowCollector<List<EmailNotificationRecord>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit only QuerySnapshot values; anything else makes this cast throw.
        val snap = value as QuerySnapshot
        // ESTIMATE fills pending server timestamps with a local estimate instead of null.
        val rows = snap.toObjects(EmailNotificationRecord::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        downstream.emit(rows)
    }
}
