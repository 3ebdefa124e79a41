/*
 * Wraps a downstream collector so that each document snapshot passed in is deserialized and
 * forwarded within the same emit call, one record or null per snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms a DocumentSnapshot into a [KycVerificationRecord], or null when the document
 * does not exist, and emits the result to the downstream FlowCollector.
 */
internal class KycRecordCollector(private val downstream: FlowCollector<KycVerificationRecord?>) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // The existence check means deserialization runs only on documents that hold data.
        val kycRecord = if (value.exists()) {
            value.toObject(KycVerificationRecord::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } else {
            null
        }
        downstream.emit(kycRecord)
    }
}
