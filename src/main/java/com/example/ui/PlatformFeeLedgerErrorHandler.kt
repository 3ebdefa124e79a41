/*
 * Reports a failed platform fee ledger stream to its collector through emitStreamError, with its
 * own label.
 */
package com.example.ui

import com.example.data.PlatformFeeLedgerEntry
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun TruckwalaViewModel.reportPlatformFeeLedgerError(
    collector: FlowCollector<UiState<List<PlatformFeeLedgerEntry>>>,
    error: Throwable,
) = collector.emitStreamError(error, "platform fee ledger")
