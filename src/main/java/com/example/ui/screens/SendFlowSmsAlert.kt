/*
 * Sends the same booking-dispatch alert as a MSG91 Flow SMS, reports the result through
 * onShowMessage, and then clears the isSendingMsg91Cloud flag.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.Msg91BackendClient
import com.example.data.TripRecord
import com.example.data.WhatsAppAlertType

suspend fun sendFlowSmsAlert(
    context: Context,
    targetPhone: String,
    trip: TripRecord,
    preview: String,
    onShowMessage: (String) -> Unit,
    isSendingMsg91Cloud: MutableState<Boolean>
) {
    // Flow variables are named, not positional. var1 holds the trip code and var2 holds the route
    // from the parts before the first comma. Status is not sent. An origin with no comma is kept
    // whole.
    Msg91BackendClient.sendServerAlert(
        context = context,
        targetPhone = targetPhone,
        channel = "SMS",
        type = WhatsAppAlertType.BOOKING_DISPATCH,
        tripCode = trip.tripCode,
        renderedText = preview,
        flowVariables = mapOf(
            "var1" to trip.tripCode,
            "var2" to "${trip.origin.substringBefore(",")} to ${trip.destination.substringBefore(",")}"
        )
    ).onSuccess { result ->
        onShowMessage("MSG91 Flow SMS dispatched (Ref: ${result.requestId}).")
    }.onFailure { error ->
        onShowMessage(error.localizedMessage ?: "MSG91 Flow SMS dispatch failed.")
    }
    // Clear the sending flag whether the dispatch succeeded or failed.
    isSendingMsg91Cloud.value = false
}
