/*
 * Adapts a flow of any element type into the ledger UI stream, treating each value as a ledger
 * list and forwarding it downstream as a success state.
 */
package com.example.ui

import com.example.data.PlatformFeeLedgerEntry
import kotlinx.coroutines.flow.FlowCollector

internal class PlatformFeeLedgerMapCollector<T>(
    private val downstream: FlowCollector<UiState<List<PlatformFeeLedgerEntry>>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entries = value as List<PlatformFeeLedgerEntry>
        downstream.emit(UiState.Success(entries))
    }
}
