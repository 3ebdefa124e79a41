// Stand-in for the Firestore client (not served by any registry): the Kotlin snapshots() flows of the
// in-memory replacement, over its snapshot listeners (first value at once, then one per change).
package com.google.firebase.firestore

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = callbackFlow {
    val registration = addSnapshotListener { snapshot, _ -> if (snapshot != null) trySend(snapshot) }
    awaitClose { registration.remove() }
}

fun Query.snapshots(): Flow<QuerySnapshot> = callbackFlow {
    val registration = addSnapshotListener { snapshot, _ -> if (snapshot != null) trySend(snapshot) }
    awaitClose { registration.remove() }
}
