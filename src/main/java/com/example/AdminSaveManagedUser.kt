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
    override fun invoke(p1: ManagedDirectoryUser, p2: String, p3: PortalRole, p4: String, p5: Long, p6: Long, p7: (Result<Unit>) -> Unit) = viewModel.adminSaveManagedUser(p1, p2, p3, p4, p5, p6, p7)
}
