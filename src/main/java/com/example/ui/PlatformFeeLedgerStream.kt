/*
 * Picks the platform fee ledger stream from a flag and forwards it to the given collector. When
 * the flag is true, the ledger is wrapped in the state-mapping flow and guarded by
 * a catch handler. When it is false, a single empty success state is emitted instead.
 */
package com.example.ui

import com.example.data.PlatformFeeLedgerEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// ── Platform fee ledger stream ──────────────────────────────────────────────

class PlatformFeeLedgerStream(
    private val model: TruckwalaViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<UiState<List<PlatformFeeLedgerEntry>>>,
        enabled: Boolean
    ) {
        val flow = if (enabled) 
        {
            // The wrapper is cold, so building it here starts nothing. The repository is only
            // collected once emitAll below collects the chain.
            TruckwalaViewModelPlatformFeeLedgerStateMap(
                model.repository.observePlatformFeeLedger(enabled = enabled)
            )
                .catch { model.reportPlatformFeeLedgerError(this, it) }
        } else {
            flowOf(UiState.Success(emptyList()))
        }
        
        collector.emitAll(flow)
    }
}
