/*
 * Picks the managed directory stream from a flag and forwards it to the given collector. When the
 * flag is true, the current user's user and role-invite streams are combined, with failures sent
 * to a catch handler. Otherwise a single success state holding an empty list is emitted.
 */
package com.example.ui

import com.example.data.ManagedDirectoryUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// ── Managed directory stream ────────────────────────────────────────────────

class ManagedDirectoryStream(
    private val model: TruckwalaViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<UiState<List<ManagedDirectoryUser>>>,
        enabled: Boolean
    ) {
        val flow = if (enabled) 
        {
            // combine emits only after both repository streams have produced a value, and again
            // whenever either of them changes.
            combine(
                model.repository.observeAllUsers(model.currentUserId),
                model.repository.observeAllRoleInvites(model.currentUserId),
                { users, invites -> model.mergeManagedDirectory(users, invites) }
            ).catch { model.reportManagedDirectoryError(this, it) }
        } else {
            flowOf(
                UiState.Success(emptyList<Nothing>())
            )
        }
        
        collector.emitAll(flow)
    }
}
