/*
 * Adapts the ledger flow into the ledger UI stream, forwarding each ledger list downstream as a
 * success state.
 */
package com.example.ui

import com.example.data.PlatformFeeLedgerEntry
import kotlinx.coroutines.flow.FlowCollector

internal class PlatformFeeLedgerMapCollector(
    private val downstream: FlowCollector<UiState<List<PlatformFeeLedgerEntry>>>,
) : FlowCollector<List<PlatformFeeLedgerEntry>> {
    override suspend fun emit(value: List<PlatformFeeLedgerEntry>) {
        downstream.emit(UiState.Success(value))
    }
}
