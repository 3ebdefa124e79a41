/*
 * Adapts the view model to a one-string function that calls showToast.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class ShowToast(private val viewModel: TruckwalaViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.showToast(message)
}
