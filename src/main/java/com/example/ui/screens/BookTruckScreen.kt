/*
 * Book a truck: pickup and drop with address search (local hubs first, then the search server)
 * or a popular corridor, the route estimate, goods, vehicle, schedule slot and add-ons, then the
 * fare with the platform fee and the escrow total. A wallet that can't cover the escrow is sent
 * to the wallet screen; otherwise the booking goes to onPostBooking, where the view model applies
 * the booking pause and the KYC limits.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AddressAutocompleteService
import com.example.data.AddressSuggestion
import com.example.data.CorridorEstimate
import com.example.data.PlatformFeeCalculator
import com.example.data.SystemConfig
import com.example.data.VehicleOption
import com.example.data.defaultGoodsMaterials
import com.example.data.defaultVehicleOptions
import com.example.data.goodsMaterialGroups
import com.example.data.popularCorridors
import com.example.data.vehicleCategoryFilters
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AlertRedBg
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueText
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import kotlinx.coroutines.delay

/**
 * Labels offered as schedule chips; the first is the default. The chosen label is passed to
 * onPostBooking as the scheduleSlot text.
 */
private val ScheduleSlots = listOf("Today • Immediate", "Today • Evening", "Tomorrow • Morning", "Tomorrow • Evening")

/**
 * onPostBooking takes origin, destination, distanceKm, transitHours, scheduleSlot, goodsCategory,
 * vehicle, transitInsurance, loadingHelper, gstInvoiceRequired and totalFare, in the order of
 * TruckwalaViewModel.postLoadBooking.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookTruckScreen(
    isSubmittingBooking: Boolean,
    walletBalance: Long,
    systemConfig: SystemConfig,
    onOpenWalletScreen: () -> Unit,
    onPostBooking: (String, String, Long, Long, String, String, VehicleOption, Boolean, Boolean, Boolean, Long) -> Unit,
) {
    // Pickup text as typed. After a suggestion is picked, it holds that suggestion's fullAddress.
    var origin by remember { mutableStateOf("") }
    // Suggestion behind origin, or null while typing or after a corridor tap. While it is set, its
    // lat and lon feed the estimate and its field stops searching.
    var originPick by remember { mutableStateOf<AddressSuggestion?>(null) }
    // Drop text, following the same rules as origin.
    var destination by remember { mutableStateOf("") }
    // Drop counterpart of originPick.
    var destinationPick by remember { mutableStateOf<AddressSuggestion?>(null) }
    // Group filter for the goods chips. It only narrows which chips show and never changes goods.
    // Like the other first() defaults here, it requires a non-empty list.
    var goodsGroup by remember { mutableStateOf(goodsMaterialGroups.first()) }
    var goods by remember { mutableStateOf(defaultGoodsMaterials.first()) }
    // Category filter for the vehicle cards. It narrows the list without changing vehicle.
    var vehicleFilter by remember { mutableStateOf(vehicleCategoryFilters.first()) }
    // Starts on the first option flagged isBestMatch, or else the first option. It does not follow
    // the default goods' recommendedVehicleId until a goods chip is tapped.
    var vehicle by remember { mutableStateOf(defaultVehicleOptions.firstOrNull { it.isBestMatch } ?: defaultVehicleOptions.first()) }
    var slot by remember { mutableStateOf(ScheduleSlots.first()) }
    // Insurance and the GST invoice start on and the loading helper starts off. The add-ons are
    // passed to onPostBooking and leave totalFare unchanged on this screen.
    var transitInsurance by remember { mutableStateOf(true) }
    var loadingHelper by remember { mutableStateOf(false) }
    var gstInvoice by remember { mutableStateOf(true) }
    // Set only by the Post button. Any route edit or corridor tap clears it.
    var formError by remember { mutableStateOf<String?>(null) }

    // A popular corridor keeps its own figures; otherwise the estimate runs between the picked
    // suggestions' coordinates, or the hubs that the typed text names.
    val corridor = popularCorridors.firstOrNull { it.origin == origin.trim() && it.destination == destination.trim() }
    // The corridor test runs first on trimmed text. If both ends equal a corridor's names, its
    // fixed figures are used even when suggestions with coordinates were picked.
    val estimate: CorridorEstimate? = if (corridor != null) {
        CorridorEstimate(corridor.distanceKm, corridor.transitHours, corridor.highwayTag)
    } else {
        // A picked suggestion's coordinates win. Otherwise resolveCoordinates tries the typed text
        // and may return null.
        val from = originPick?.let { it.lat to it.lon } ?: AddressAutocompleteService.resolveCoordinates(origin)
        val to = destinationPick?.let { it.lat to it.lon } ?: AddressAutocompleteService.resolveCoordinates(destination)
        // If either end is unresolved, the estimate is null. That hides the route card and makes
        // Post show the suggestions message.
        if (from != null && to != null) AddressAutocompleteService.estimateCorridor(from.first, from.second, to.first, to.second) else null
    }
    // The fare comes only from the chosen vehicle's estimatedFare. Route distance, goods and
    // add-ons do not change it here.
    val totalFare = vehicle.estimatedFare
    // Recomputed on each recomposition. The result drives the fee lines, the wallet check and the
    // Post label.
    val fees = PlatformFeeCalculator.calculate(totalFare, systemConfig)
    // Uses strict less-than, so a balance exactly equal to the escrow total is enough. For
    // example, a balance of 20,000 against an escrow of 20,500 is short: the button reads "Top Up
    // Wallet to Book" and opens the wallet screen instead of posting.
    val walletShort = walletBalance < fees.shipperEscrowTotal

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Book a Truck", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                Text("Post a load and get carrier quotes", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Only the pill and the banner react to allowNewBookings here. The Post button's
            // enabled state depends only on isSubmittingBooking.
            if (systemConfig.allowNewBookings) {
                StatusPill(text = "BOOKINGS OPEN", containerColor = VerifiedGreenBg, contentColor = VerifiedGreen)
            } else {
                StatusPill(text = "BOOKINGS PAUSED", containerColor = AlertRedBg, contentColor = AlertRed)
            }
        }
        if (!systemConfig.allowNewBookings) {
            Surface(shape = RoundedCornerShape(12.dp), color = AlertRedBg) {
                Text(
                    "New bookings are paused by System Admin.",
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    color = AlertRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        BookingSection("ROUTE") {
            // Typing reports a null pick, which clears originPick, so the estimate falls back to
            // resolving the typed text. Picking a suggestion sets the text and the pick together.
            AddressSearchField("Pickup location", "pickup_field", origin, originPick) { text, pick ->
                origin = text
                originPick = pick
                // Any route edit clears the form error.
                formError = null
            }
            AddressSearchField("Drop location", "drop_field", destination, destinationPick) { text, pick ->
                destination = text
                destinationPick = pick
                formError = null
            }
            Text("POPULAR CORRIDORS", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            // Each row fills both ends with the corridor's names and clears both picks, so the
            // corridor test above matches and its fixed distance and hours are used.
            popularCorridors.forEach { c ->
                Text(
                    "${c.origin} → ${c.destination}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            origin = c.origin
                            destination = c.destination
                            // Clearing the picks also lets both fields search again when focused,
                            // since a pick stops searching.
                            originPick = null
                            destinationPick = null
                            formError = null
                        }
                        .padding(vertical = 4.dp),
                    color = SoftBlueText,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The route card shows only while an estimate exists. Without one, posting is refused.
            if (estimate != null) {
                Surface(shape = RoundedCornerShape(10.dp), color = SoftBlueTint) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the estimate's whole values, for example "1400 km · ~28 h
                        // transit".
                        Text(
                            "${estimate.distanceKm} km · ~${estimate.transitHours} h transit",
                            modifier = Modifier.weight(1f),
                            color = DeepSlate,
                            style = MaterialTheme.typography.labelMedium
                        )
                        StatusPill(estimate.highwayTag, PureWhite, SoftBlueText)
                    }
                }
            }
        }

        BookingSection("GOODS") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a group only filters the goods chips below.
                goodsMaterialGroups.forEach { g -> PortalChip(g, g == goodsGroup) { goodsGroup = g } }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The literal "All" turns the filter off. Any other group keeps only the items
                // whose group equals it.
                defaultGoodsMaterials.filter { goodsGroup == "All" || it.group == goodsGroup }.forEach { g ->
                    PortalChip(g.name, g == goods) {
                        // When no option carries the recommended id, vehicle stays as it was.
                        goods = g
                        // The goods' recommended truck becomes the selection; the user can still change it.
                        defaultVehicleOptions.firstOrNull { it.id == g.recommendedVehicleId }?.let { vehicle = it }
                    }
                }
            }
            // Shows the current goods' handlingTag, even when the group filter hides its chip.
            Text("Handling: ${goods.handlingTag}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
        }

        BookingSection("VEHICLE") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                vehicleCategoryFilters.forEach { f -> PortalChip(f, f == vehicleFilter) { vehicleFilter = f } }
            }
            // Same "All" rule as for goods. A filtered-out vehicle can still be the selected one
            // that is priced and booked.
            defaultVehicleOptions.filter { vehicleFilter == "All" || it.category == vehicleFilter }.forEach { v ->
                val selected = v.id == vehicle.id
                // Tapping a card selects it, which changes totalFare and every fee line below.
                Surface(
                    onClick = { vehicle = v },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) TruckPeachContainer else PureWhite,
                    border = BorderStroke(1.dp, if (selected) TruckOrange else SlateBorder)
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(v.title, color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                            Text(v.subtitle, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            StatusPill(v.badge, SoftBlueTint, SoftBlueText)
                            // The BEST MATCH pill follows each option's isBestMatch flag, whatever
                            // the goods recommend.
                            if (v.isBestMatch) StatusPill("BEST MATCH", VerifiedGreenBg, VerifiedGreen)
                            Text("₹${formatInr(v.estimatedFare)}", color = DeepSlate, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }

        BookingSection("SCHEDULE & ADD-ONS") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Exactly one slot is selected at a time; tapping a chip replaces it.
                ScheduleSlots.forEach { s -> PortalChip(s, s == slot) { slot = s } }
            }
            // Each add-on toggles from a tap on the whole row or on its checkbox.
            AddOnRow("Transit insurance", transitInsurance) { transitInsurance = it }
            AddOnRow("Loading helper", loadingHelper) { loadingHelper = it }
            AddOnRow("GST invoice", gstInvoice) { gstInvoice = it }
        }

        BookingSection("FARE & ESCROW") {
            // Freight is the selected vehicle's estimatedFare.
            FareLine("Freight (${vehicle.title})", totalFare)
            // The percent text comes from formatPercent and the mode from feeMode.shortLabel. The
            // amount shown is shipperFeeAmount.
            FareLine("Platform fee ${PlatformFeeCalculator.formatPercent(fees.platformFeePercent)} · ${fees.feeMode.shortLabel}", fees.shipperFeeAmount)
            // This same total is what the wallet is checked against and what the Post label shows.
            FareLine("Escrow total", fees.shipperEscrowTotal)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Wallet balance ₹${formatInr(walletBalance)}",
                    modifier = Modifier.weight(1f),
                    color = if (walletShort) AlertRed else VerifiedGreen,
                    style = MaterialTheme.typography.labelMedium
                )
                // Top Up appears only while the wallet is short.
                if (walletShort) {
                    TextButton(onClick = onOpenWalletScreen) { Text("Top Up", color = TruckOrange, fontWeight = FontWeight.Bold) }
                }
            }
        }

        formError?.let { Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall) }
        // Checks run in order: blank ends first, then a missing estimate. Only when both pass does
        // the wallet check choose between the wallet screen and posting.
        Button(
            onClick = {
                formError = when {
                    // Blank means empty or whitespace only. Trimming happens when posting.
                    origin.isBlank() || destination.isBlank() -> "Enter both pickup and drop locations."
                    // Non-blank text lands here when it has no pick, matches no corridor and does
                    // not resolve to coordinates.
                    estimate == null -> "Pick pickup and drop from the suggestions to estimate the route."
                    else -> null
                }
                if (formError != null || estimate == null) return@Button
                if (walletShort) {
                    // A short wallet never posts. The user is sent to top up and the form state is
                    // kept.
                    onOpenWalletScreen()
                } else {
                    // Arguments follow the order documented above. origin and destination are
                    // trimmed, and goods is passed by name.
                    onPostBooking(
                        origin.trim(), destination.trim(), estimate.distanceKm, estimate.transitHours, slot, goods.name,
                        vehicle, transitInsurance, loadingHelper, gstInvoice, totalFare
                    )
                }
            },
            enabled = !isSubmittingBooking,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
        ) {
            // Label priority: submitting comes first, then a wallet shortfall, then the normal
            // label with the escrow total.
            Text(
                when {
                    // While submitting, the button is also disabled, which blocks a second post.
                    isSubmittingBooking -> "Posting…"
                    walletShort -> "Top Up Wallet to Book"
                    else -> "Post Load · ₹${formatInr(fees.shipperEscrowTotal)}"
                },
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Card wrapper shared by the five sections: a white rounded surface with a muted title above the
 * content.
 */
@Composable
private fun BookingSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = SlateMuted, style = MaterialTheme.typography.labelSmall)
            // content runs in the ColumnScope, so each section's children get the 8 dp spacing.
            content()
        }
    }
}

/**
 * A text field that offers suggestions from AddressAutocompleteService while it has the focus and
 * its text is not a picked suggestion; onChange gets the text and the picked suggestion (null while typing).
 */
@Composable
private fun AddressSearchField(
    label: String,
    tag: String,
    value: String,
    picked: AddressSuggestion?,
    onChange: (String, AddressSuggestion?) -> Unit,
) {
    // The context is handed to searchAddresses.
    val context = LocalContext.current
    // Each field keeps its own list, and every effect run empties it first.
    var suggestions by remember { mutableStateOf(emptyList<AddressSuggestion>()) }
    var focused by remember { mutableStateOf(false) }
    // The effect restarts whenever the text, the pick or the focus changes. A restart cancels the
    // running coroutine, so the delay below acts as a debounce.
    LaunchedEffect(value, picked, focused) {
        // Clearing first hides stale suggestions while a new search waits, and keeps them hidden
        // after blur or a pick.
        suggestions = emptyList()
        // No search runs without focus, after a pick, or on blank text.
        if (!focused || picked != null || value.isBlank()) return@LaunchedEffect
        // Typing "Pun" and then "Pune" within 300 ms cancels the first run, so only "Pune" is
        // searched.
        delay(300)
        // The result replaces the list. Tapping a suggestion sets picked, which restarts the
        // effect and empties the list.
        suggestions = AddressAutocompleteService.searchAddresses(context, value)
    }
    // Every keystroke reports a null pick, which drops any earlier suggestion.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it, null) },
        modifier = Modifier.fillMaxWidth().testTag(tag).onFocusChanged { focused = it.isFocused },
        label = { Text(label) },
        singleLine = true
    )
    // Tapping a suggestion reports its fullAddress as the text, together with the suggestion
    // itself.
    suggestions.forEach { s ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChange(s.fullAddress, s) }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(s.title, modifier = Modifier.weight(1f), color = DeepSlate, style = MaterialTheme.typography.labelMedium)
                // The tag pill is styled the same for every suggestion.
                StatusPill(s.tag, TruckPeachContainer, TruckOrange)
            }
            Text(s.subtitle, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AddOnRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A row tap passes the negated current value, so the row and the checkbox report through the
    // same callback.
    Row(modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, colors = CheckboxDefaults.colors(checkedColor = TruckOrange))
        Text(label, color = DeepSlate, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The label takes the remaining width; the rupee amount sits bold on the right.
 */
@Composable
private fun FareLine(label: String, amount: Long) {
    Row {
        Text(label, modifier = Modifier.weight(1f), color = SlateBody, style = MaterialTheme.typography.bodySmall)
        Text("₹${formatInr(amount)}", color = DeepSlate, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}
