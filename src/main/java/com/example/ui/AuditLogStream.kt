/*
 * Picks the audit log stream from a flag and forwards it to the given collector. When the flag is
 * true, the audit logs are mapped to UI state, with failures sent to a catch handler.
 * Otherwise one empty success state is emitted.
 */
package com.example.ui

import com.example.data.AuditLogEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// ── Audit log stream ────────────────────────────────────────────────────────

class AuditLogStream(
    private val model: TruckwalaViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<UiState<List<AuditLogEntry>>>,
        enabled: Boolean
    ) {
        val flow = if (enabled) 
        {
            TruckwalaViewModelAuditLogsFlow(model.repository.observeAuditLogs(enabled = enabled))
                .catch { with(model) { emitStreamError(it, "audit logs") } }
        } else {
            // An empty Success rather than no emission means collectors still get a settled state
            // when the flag is off.
            flowOf(UiState.Success(emptyList()))
        }
        
        collector.emitAll(flow)
    }
}
