/*
 * Turns each upstream DocumentSnapshot into a UserProfile; while the document does not exist yet
 * nothing is emitted, so a reader keeps waiting until the workspace is created.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveProfileCollector<T>(private val downstream: FlowCollector<UserProfile>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as DocumentSnapshot
        if (!snapshot.exists()) return
        snapshot.toObject(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            ?.let { downstream.emit(it) }
    }
}
