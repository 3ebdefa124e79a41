/*
 * Fallback for a failing SystemConfig flow: it ignores the cause and emits a default SystemConfig.
 */
package com.example.ui

import com.example.data.SystemConfig
import kotlinx.coroutines.flow.FlowCollector

class TruckwalaViewModelSystemConfigStateCatch {
    suspend fun invoke(collector: FlowCollector<SystemConfig>, cause: Throwable) {
    collector.emit(SystemConfig())
}
}
