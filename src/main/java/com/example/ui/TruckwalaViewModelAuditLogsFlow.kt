/*
 * Wraps each audit log list from the source flow in UiState.Success, so this flow emits only
 * success states.
 */
package com.example.ui

import com.example.data.AuditLogEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TruckwalaViewModelAuditLogsFlow(
    private val source: Flow<List<AuditLogEntry>>,
) : Flow<UiState<List<AuditLogEntry>>> {
    override suspend fun collect(
        collector: FlowCollector<UiState<List<AuditLogEntry>>>
    ) {
        // Errors from the source are not caught here; they propagate to whoever collects this
        // flow.
        source.collect { list ->
            collector.emit(UiState.Success(list))
        }
    }
}
