/*
 * Turns each upstream DocumentSnapshot into exactly one SystemConfig, so downstream receives a
 * value for every snapshot.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveSystemConfigCollector<T>(private val downstream: FlowCollector<SystemConfig>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other item type throws ClassCastException here.
        val snapshot = value as DocumentSnapshot
        // A missing or unreadable document falls back to the default config.
        val config = if (snapshot.exists()) {
            // Pending server timestamps are read as local estimates rather than null.
            snapshot.toObject(SystemConfig::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                ?: SystemConfig()
        } else {
            SystemConfig()
        }
        downstream.emit(config)
    }
}
