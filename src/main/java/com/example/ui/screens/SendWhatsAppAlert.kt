/*
 * Sends a booking-dispatch WhatsApp alert for one trip through the server-side MSG91 client, then
 * reports the outcome through onShowMessage. After the call completes, successfully or not, it
 * resets the shared isSendingMsg91Cloud flag.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.Msg91BackendClient
import com.example.data.TripRecord
import com.example.data.WhatsAppAlertType

suspend fun sendWhatsAppAlert(
    context: Context,
    targetPhone: String,
    trip: TripRecord,
    preview: String,
    onShowMessage: (String) -> Unit,
    isSendingMsg91Cloud: MutableState<Boolean>
) {
    // Template variables are positional: trip code, route, status. The route keeps only the text
    // before the first comma of each place, so "Pune, MH" and "Mumbai, MH" become "Pune to
    // Mumbai".
    Msg91BackendClient.sendServerAlert(
        context = context,
        targetPhone = targetPhone,
        channel = "WHATSAPP",
        type = WhatsAppAlertType.BOOKING_DISPATCH,
        tripCode = trip.tripCode,
        renderedText = preview,
        templateVariables = listOf(
            trip.tripCode,
            "${trip.origin.substringBefore(",")} to ${trip.destination.substringBefore(",")}",
            trip.status
        )
    ).onSuccess { result ->
        onShowMessage("MSG91 WhatsApp API dispatched (Ref: ${result.requestId}).")
    }.onFailure { error ->
        onShowMessage(error.localizedMessage ?: "MSG91 WhatsApp dispatch failed.")
    }
    // Clear the sending flag whether the dispatch succeeded or failed.
    isSendingMsg91Cloud.value = false
}
