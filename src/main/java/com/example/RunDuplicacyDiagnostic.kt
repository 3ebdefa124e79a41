/*
 * A no-argument function whose invoke calls runDuplicacyDiagnostic on the held view model.
 */
package com.example

import com.example.ui.TruckwalaViewModel

internal class RunDuplicacyDiagnostic(private val viewModel: TruckwalaViewModel) : () -> Unit {
    override fun invoke() = viewModel.runDuplicacyDiagnostic()
}
