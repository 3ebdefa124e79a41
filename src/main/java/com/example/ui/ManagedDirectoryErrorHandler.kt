/*
 * Reports a failed user-directory stream to its collector through emitStreamError, labelled "user
 * directory".
 */
package com.example.ui

import com.example.data.ManagedDirectoryUser
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun TruckwalaViewModel.reportManagedDirectoryError(
    collector: FlowCollector<UiState<List<ManagedDirectoryUser>>>,
    error: Throwable,
) = collector.emitStreamError(error, "user directory")
