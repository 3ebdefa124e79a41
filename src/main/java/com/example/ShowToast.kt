/*
 * Adapts the view model to a one-string function that calls showToast.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class ShowToast(private val viewModel: TruckwalaViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.showToast(p1)
}
