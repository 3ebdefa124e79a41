/*
 * Turns a stream of fee ledger entry lists into a stream of UI states by implementing Flow
 * directly, so nothing runs until something collects it.
 */
package com.example.ui

import com.example.data.PlatformFeeLedgerEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// ── State collections ─────────────────────────────────────────────────────────

class TruckwalaViewModelPlatformFeeLedgerStateMap(
    private val source: Flow<List<PlatformFeeLedgerEntry>>
) : Flow<UiState<List<PlatformFeeLedgerEntry>>> {
    /**
     * Each call starts a fresh collection of the source and passes every list it emits to a
     * wrapper built around the downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<UiState<List<PlatformFeeLedgerEntry>>>) {
        source.collect(PlatformFeeLedgerMapCollector(collector))
    }
}
