/*
 * Adapts the view model to a one-argument function that passes the config object unchanged to
 * adminSaveSystemConfig.
 */
package com.example

import com.example.data.SystemConfig
import com.example.ui.TruckwalaViewModel

internal class AdminSaveSystemConfig(private val viewModel: TruckwalaViewModel) : (SystemConfig) -> Unit {
    override fun invoke(config: SystemConfig) = viewModel.adminSaveSystemConfig(config)
}
