/*
 * Exposes a snapshot flow as a flow of UserProfile lists, with UsersCollector doing the conversion
 * each time the flow is collected.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsersFlow(private val source: Flow<QuerySnapshot?>) : Flow<List<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<List<UserProfile>>) {
        source.collect(UsersCollector(collector))
    }
}
