/*
 * Adapts the view model to a function that takes a user and a Result callback and hands both
 * unchanged to adminDeleteManagedUser.
 */
package com.example

import com.example.data.ManagedDirectoryUser
import com.example.ui.TruckwalaViewModel

internal class AdminDeleteManagedUser(private val viewModel: TruckwalaViewModel) : (ManagedDirectoryUser, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(entry: ManagedDirectoryUser, onComplete: (Result<Unit>) -> Unit) = viewModel.adminDeleteManagedUser(entry, onComplete)
}
