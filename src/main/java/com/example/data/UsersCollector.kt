/*
 * Casts each value received to a QuerySnapshot, maps its documents to UserProfile objects, and
 * emits the resulting list to the wrapped collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class UsersCollector(private val collector: FlowCollector<List<UserProfile>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // ESTIMATE gives pending server timestamps an estimated local value.
        collector.emit(
            (value as QuerySnapshot).toObjects(UserProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        )
    }
}
