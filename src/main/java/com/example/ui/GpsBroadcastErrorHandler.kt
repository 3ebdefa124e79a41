/*
 * Reports a GPS flow failure to the view model by setting its status message and emitting a
 * snackbar message, except for cancellation.
 */
package com.example.ui

import com.example.data.DeviceGpsFix
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class GpsBroadcastErrorHandler(
    private val viewModel: TruckwalaViewModel,
) {
    suspend fun invoke(
        collector: FlowCollector<DeviceGpsFix>,
        err: Throwable,
    ) {
        // Rethrown so coroutine cancellation is never reported as a GPS fault.
        if (err is CancellationException) throw err
        viewModel._gpsStatusMessage.value = err.localizedMessage ?: "GPS signal interrupted"
        viewModel._snackbarMessages.tryEmit(err.localizedMessage ?: "Unable to read device GPS")
    }
}
