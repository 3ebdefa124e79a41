/*
 * Builds the admin sheet for one user's trips. It shows a header with the user's identity, then
 * branches on the trips UiState to show a spinner, an error box, an empty-state panel or one card
 * per trip. The parent's three-argument override callback is bound to each trip, so a card only
 * supplies the state string and release flag. AdminTripOverrideCard draws a bordered frame and
 * hands the drawing of the details to AdminTripOverrideCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.ManagedDirectoryUser
import com.example.data.TripRecord
import com.example.ui.UiState
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange

// Bottom sheet body listing a user's trips, each with override controls.
@Composable
fun ColumnScope.InspectUserTripsSheetContent(
    targetUser: ManagedDirectoryUser,
    tripsState: UiState<List<TripRecord>>,
    onOverrideTrip: (TripRecord, String, Boolean) -> Unit
) {
    // The scroll comes before the padding in the modifier chain, so the 28dp bottom padding
    // scrolls with the content and ends up below the last card instead of staying fixed.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Trip & Escrow Overrides", style = MaterialTheme.typography.titleLarge, color = deepSlate)
        // The email is used unless it is blank, in which case the userId is used, and an empty
        // string if that is null. For example, a blank email and a null userId give "Workspace:
        // Name ()".
        Text(
            "Workspace: ${targetUser.displayName} (${targetUser.email.ifBlank { targetUser.userId ?: "" }})", 
            style = MaterialTheme.typography.bodySmall, 
            color = slateMuted
        )

        // Only Loading, Error and Success draw anything, so any other state leaves just the two
        // header lines.
        when (tripsState) {
            is UiState.Loading -> {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = truckOrange)
                }
            }
            is UiState.Error -> {
                Surface(shape = RoundedCornerShape(12.dp), color = alertRedBg) {
                    Text(tripsState.message, color = alertRed, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            is UiState.Success -> {
                // An empty Success list gets its own panel, so the user sees a message rather than
                // a blank area under the header.
                if (tripsState.data.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = softBlueTint,
                    ) {
                        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("No bookings or trip logs found.", color = deepSlate, style = MaterialTheme.typography.labelLarge)
                            Text("This user has not initialized any trips on the platform.", color = slateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    // The remember is keyed on both the callback and the trip, so a card's bound
                    // lambda is rebuilt only when one of them changes. Across other recompositions
                    // each card keeps the same callback instance.
                    tripsState.data.forEach { trip ->
                        val onOverrideLambda = remember(onOverrideTrip, trip) {
                            { state: String, release: Boolean -> onOverrideTrip(trip, state, release) }
                        }
                        AdminTripOverrideCard(trip = trip, onOverride = onOverrideLambda)
                    }
                }
            }
        }
    }
}

/**
 * Draws only the card frame, a 14dp rounded tinted surface with a 1dp border. The content call
 * gets the trip and the callback that is already bound to it.
 */
@Composable
private fun AdminTripOverrideCard(trip: TripRecord, onOverride: (String, Boolean) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = softBlueTint,
        border = BorderStroke(1.dp, slateBorder),
    ) {
        AdminTripOverrideCardContent(trip, onOverride)
    }
}
