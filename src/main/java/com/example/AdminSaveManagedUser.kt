/*
 * Adapts the view model to a seven-argument function that forwards every argument, in order, to
 * adminSaveManagedUser; invoke returns Unit, so the Result callback is the only way an outcome can
 * come back.
 */
package com.example

import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.ui.TruckwalaViewModel

internal class AdminSaveManagedUser(private val viewModel: TruckwalaViewModel) : (ManagedDirectoryUser, String, PortalRole, String, Long, Long, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(entry: ManagedDirectoryUser, newDisplayName: String, newRole: PortalRole, newStatus: String, newWalletBalance: Long, newFastagBalance: Long, onComplete: (Result<Unit>) -> Unit) = viewModel.adminSaveManagedUser(entry, newDisplayName, newRole, newStatus, newWalletBalance, newFastagBalance, onComplete)
}
