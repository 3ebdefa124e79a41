/*
 * Chooses the admin KYC queue stream from a flag and forwards it to the given collector. When the
 * flag is true, the KYC verification queue records are mapped to UI state, with failures
 * sent to a catch handler. Otherwise one empty success state is emitted.
 */
package com.example.ui

import com.example.data.KycVerificationRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// ── Admin KYC queue stream ──────────────────────────────────────────────────

class AdminKycQueueStream(
    private val model: TruckwalaViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<UiState<List<KycVerificationRecord>>>,
        enabled: Boolean
    ) {
        val flow = if (enabled) 
        {
            model.repository.observeAdminKycQueue(enabled = enabled)
                .map<List<KycVerificationRecord>, UiState<List<KycVerificationRecord>>> { UiState.Success(it) }
                .catch { with(model) { emitStreamError(it, "verification queue") } }
        } else {
            flowOf(UiState.Success(emptyList()))
        }
        
        // emitAll suspends until the chosen flow completes. The empty branch completes right after
        // its single value.
        collector.emitAll(flow)
    }
}
