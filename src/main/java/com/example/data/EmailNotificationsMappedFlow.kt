/*
 * Wraps an untyped upstream flow so each emission reaches the caller only after passing through
 * EmailNotificationsMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Firestore query snapshots to lists of [EmailNotificationRecord]. */
internal class EmailNotificationsMappedFlow(
    private val upstream: Flow<Any?>,
) : Flow<List<EmailNotificationRecord>> {
    override suspend fun collect(collector: FlowCollector<List<EmailNotificationRecord>>) {
        // Each collect call starts its own upstream collection with a fresh mapping collector.
        upstream.collect(EmailNotificationsMapCollector(collector))
    }
}
