/*
 * Adapts the view model to a two-argument function whose invoke passes the user and role unchanged
 * to adminQuickChangeRole.
 */
package com.example

import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.ui.TruckwalaViewModel

internal class AdminQuickChangeRole(private val viewModel: TruckwalaViewModel) : (ManagedDirectoryUser, PortalRole) -> Unit {
    override fun invoke(entry: ManagedDirectoryUser, newRole: PortalRole) = viewModel.adminQuickChangeRole(entry, newRole)
}
