/*
 * Forwards a nullable id, including null, to setInspectedUserId on the held view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class SetInspectedUserId(private val viewModel: TruckwalaViewModel) : (String?) -> Unit {
    override fun invoke(targetUserId: String?) = viewModel.setInspectedUserId(targetUserId)
}
