/*
 * Fleet management: the owner's trucks and drivers. Trucks are added and edited with the type and
 * permit presets, drivers with their licence and home hub; both can change status or be removed,
 * and a driver is assigned to a truck or unassigned from it. The FLEET tab shows it without a back
 * action; the admin's FLEET_MANAGEMENT sub-screen passes isAdmin and onBackToTabs. The view model
 * applies the KYC fleet limits; the repository refuses a truck without a plate or a driver
 * without a name.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.fleetPermitPresets
import com.example.data.fleetVehicleTypePresets
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.theme.AlertRed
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
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

/**
 * Renders the owner's fleet as one scrolling column that shows either the truck list or the driver
 * list, chosen by local showDrivers state, with an add or edit form above the list. The screen
 * keeps no fleet data of its own: every change goes out through the callbacks, and the cards
 * change only when the caller passes new fleetVehicles and fleetDrivers. Opening a form means
 * storing an entity in editingVehicle or editingDriver. VehicleForm and DriverForm copy that
 * entity's fields into local state keyed on it, and on Cancel or a successful save they call the
 * onClose they were given, which clears that state. The status and driver-assignment chips on the
 * cards call their callbacks directly and skip the chip that is already selected.
 */
private val VehicleStatuses = listOf("AVAILABLE", "ON_TRIP", "MAINTENANCE")
/**
 * Drivers use OFF_DUTY where trucks use MAINTENANCE, and the list order is the chip order on each
 * card; a status found in neither list leaves every chip on its card unselected and is drawn by
 * the amber branch of FleetStatusPill.
 */
private val DriverStatuses = listOf("AVAILABLE", "ON_TRIP", "OFF_DUTY")

/**
 * onSaveVehicle takes the arguments of TruckwalaViewModel.saveFleetVehicle (existing id or null for
 * a new truck, plate, type, capacity, model, status, GPS, FASTag, permit, insurance, fitness,
 * location, onComplete); onSaveDriver those of saveFleetDriver (existing id, name, phone, licence,
 * licence expiry, experience, status, KYC verified, home hub, onComplete).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FleetManagementScreen(
    fleetVehicles: List<FleetVehicle>,
    fleetDrivers: List<FleetDriver>,
    isAdmin: Boolean,
    onBackToTabs: (() -> Unit)? = null,
    onSaveVehicle: (String?, String, String, Double, String, String, Boolean, Boolean, String, String, String, String, (Result<Unit>) -> Unit) -> Unit,
    onUpdateVehicleStatus: (FleetVehicle, String) -> Unit,
    onRemoveVehicle: (FleetVehicle) -> Unit,
    onSaveDriver: (String?, String, String, String, String, Long, String, Boolean, String, (Result<Unit>) -> Unit) -> Unit,
    onUpdateDriverStatus: (FleetDriver, String) -> Unit,
    onRemoveDriver: (FleetDriver) -> Unit,
    onAssignDriverToVehicle: (FleetVehicle, FleetDriver?) -> Unit,
) {
    // False shows trucks and true shows drivers; plain remember keeps the choice only while this
    // composable stays in the composition, so coming back to the screen starts again on Trucks.
    var showDrivers by remember { mutableStateOf(false) }
    // The truck or driver being edited: a blank id stands for a new one; null closes the form.
    var editingVehicle by remember { mutableStateOf<FleetVehicle?>(null) }
    // The two editing slots are separate, so switching tabs does not close a form: a half-filled
    // truck form is still there, with its typed values, when the user returns to Trucks.
    var editingDriver by remember { mutableStateOf<FleetDriver?>(null) }
    // Cards are built with forEach inside a scrolling Column, so every truck or driver card is
    // composed, not only the ones on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppCanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBackToTabs != null) {
                IconButton(onClick = onBackToTabs) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = DeepSlate) }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Fleet Management", color = DeepSlate, style = MaterialTheme.typography.titleMedium)
                // The on-trip figure counts trucks only, e.g. 5 trucks of which 2 have status
                // ON_TRIP give "5 trucks · 3 drivers · 2 on trip" whatever the drivers' statuses
                // are.
                Text(
                    "${fleetVehicles.size} trucks · ${fleetDrivers.size} drivers · ${fleetVehicles.count { it.status == "ON_TRIP" }} on trip",
                    color = SlateMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // isAdmin only adds this pill; every other control behaves the same for admins and
            // owners.
            if (isAdmin) StatusPill("ADMIN", TruckPeachContainer, TruckOrange)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The second argument marks the selected chip, so exactly one of the two tab chips is
            // highlighted at any time.
            PortalChip("Trucks (${fleetVehicles.size})", !showDrivers) { showDrivers = false }
            PortalChip("Drivers (${fleetDrivers.size})", showDrivers) { showDrivers = true }
        }

        if (!showDrivers) {
            // The delegated var is copied to a local val because Kotlin cannot smart-cast a
            // delegated property to non-null.
            val editing = editingVehicle
            if (editing == null) {
                // The Add button and the form take turns in the same place, so at most one truck
                // form is open; pressing Edit on another card swaps the form's entity, and the
                // form's keyed state then drops any unsaved input.
                Button(
                    onClick = { editingVehicle = FleetVehicle() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
                ) { Text("Add Truck", fontWeight = FontWeight.Bold) }
            } else {
                // VehicleForm calls this lambda both on Cancel and after a successful save, which
                // returns the Add Truck button.
                VehicleForm(editing, onSaveVehicle) { editingVehicle = null }
            }
            // The empty message appears under the Add button, so a first truck can still be added
            // from here.
            if (fleetVehicles.isEmpty()) Text("No trucks in your fleet yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            fleetVehicles.forEach { v ->
                FleetCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(v.registrationNumber, color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                            Text("${v.vehicleType} · ${v.capacityTons} t · ${v.modelYear}", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        FleetStatusPill(v.status)
                    }
                    Text(
                        "${v.permitType} · Insurance ${v.insuranceValidTill} · Fitness ${v.fitnessValidTill}",
                        color = SlateBody,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (v.gpsEnabled) StatusPill("GPS", SoftBlueTint, SoftBlueText)
                        if (v.fastagLinked) StatusPill("FASTAG", VerifiedGreenBg, VerifiedGreen)
                        if (v.currentLocation.isNotBlank()) Text(v.currentLocation, color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Labels swap underscores for spaces, e.g. ON_TRIP becomes "ON TRIP",
                        // while the raw value is what gets compared and sent; tapping the already
                        // selected chip sends nothing.
                        VehicleStatuses.forEach { s -> PortalChip(s.replace('_', ' '), s == v.status) { if (s != v.status) onUpdateVehicleStatus(v, s) } }
                    }
                    Text(
                        "Driver: ${v.assignedDriverName.ifBlank { "Not assigned" }}",
                        color = DeepSlate,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Each driver in the roster is a chip; the selected one is found by matching
                    // driver id against assignedDriverId, and with an empty roster the row is
                    // empty.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        fleetDrivers.forEach { d ->
                            PortalChip(d.fullName, d.id == v.assignedDriverId) { if (d.id != v.assignedDriverId) onAssignDriverToVehicle(v, d) }
                        }
                    }
                    Row {
                        // Unassign appears only when the truck has a driver id and passes null as
                        // the driver; the "Driver:" line above reads assignedDriverName, while
                        // this test and the chips use the id.
                        if (v.assignedDriverId.isNotBlank()) {
                            TextButton(onClick = { onAssignDriverToVehicle(v, null) }) { Text("Unassign", color = SlateBody) }
                        }
                        // The card's own vehicle becomes the form's entity, so the form starts
                        // from that truck's stored values.
                        TextButton(onClick = { editingVehicle = v }) { Text("Edit", color = SoftBlueText) }
                        TextButton(onClick = { onRemoveVehicle(v) }) { Text("Remove", color = AlertRed) }
                    }
                }
            }
        } else {
            // Copied to a local val for the same smart-cast reason as editingVehicle.
            val editing = editingDriver
            if (editing == null) {
                Button(
                    onClick = { editingDriver = FleetDriver() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
                ) { Text("Add Driver", fontWeight = FontWeight.Bold) }
            } else {
                // DriverForm calls this on Cancel or after a successful save, returning the Add
                // Driver button.
                DriverForm(editing, onSaveDriver) { editingDriver = null }
            }
            if (fleetDrivers.isEmpty()) Text("No drivers in your roster yet.", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
            fleetDrivers.forEach { d ->
                FleetCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(d.fullName, color = DeepSlate, style = MaterialTheme.typography.titleSmall)
                            // Rating is shown here but is not a field of DriverForm, so this
                            // screen never changes it.
                            Text("${d.phoneNumber} · ★ ${d.rating} · ${d.experienceYears} yrs", color = SlateMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        FleetStatusPill(d.status)
                    }
                    Text("DL ${d.licenseNumber} · valid till ${d.licenseExpiry} · ${d.homeHub}", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The KYC pill has only two states, taken straight from the kycVerified
                        // flag that DriverForm's checkbox sets.
                        if (d.kycVerified) StatusPill("KYC VERIFIED", VerifiedGreenBg, VerifiedGreen)
                        else StatusPill("KYC PENDING", VerifiedAmberBg, VerifiedAmberText)
                        // Driver cards only show the assigned plate; assigning and unassigning are
                        // done from the truck cards.
                        if (d.assignedVehiclePlate.isNotBlank()) StatusPill(d.assignedVehiclePlate, SoftBlueTint, SoftBlueText)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Same chip pattern as on trucks: OFF_DUTY shows as "OFF DUTY", and
                        // tapping the current status sends nothing.
                        DriverStatuses.forEach { s -> PortalChip(s.replace('_', ' '), s == d.status) { if (s != d.status) onUpdateDriverStatus(d, s) } }
                    }
                    Row {
                        TextButton(onClick = { editingDriver = d }) { Text("Edit", color = SoftBlueText) }
                        TextButton(onClick = { onRemoveDriver(d) }) { Text("Remove", color = AlertRed) }
                    }
                }
            }
        }
    }
}

/**
 * Shared white bordered card for list entries and both forms; the content goes into a Column, so
 * its children stack with 6 dp gaps.
 */
@Composable
private fun FleetCard(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = PureWhite, border = BorderStroke(1.dp, SlateBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * AVAILABLE is green and ON_TRIP orange; any other status, such as MAINTENANCE, OFF_DUTY or an
 * unknown value, falls to amber with underscores replaced, e.g. OFF_DUTY becomes "OFF DUTY".
 */
@Composable
private fun FleetStatusPill(status: String) = when (status) {
    "AVAILABLE" -> StatusPill("AVAILABLE", VerifiedGreenBg, VerifiedGreen)
    "ON_TRIP" -> StatusPill("ON TRIP", TruckPeachContainer, TruckOrange)
    else -> StatusPill(status.replace('_', ' '), VerifiedAmberBg, VerifiedAmberText)
}

@Composable
private fun FormCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the label row and tapping the box both pass the negated value to onChange, so the
    // label works as part of the checkbox.
    Row(modifier = Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, colors = CheckboxDefaults.colors(checkedColor = TruckOrange))
        Text(label, color = DeepSlate, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Add (blank id) or edit a truck; closes on a successful save. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleForm(
    vehicle: FleetVehicle,
    onSaveVehicle: (String?, String, String, Double, String, String, Boolean, Boolean, String, String, String, String, (Result<Unit>) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // State is keyed on the entity held in editingVehicle, not on the list entry, so updates to
    // the list from the caller do not wipe typed input; only a different entity, from Edit on
    // another card or from Add, resets the fields.
    var plate by remember(vehicle) { mutableStateOf(vehicle.registrationNumber) }
    // Type and capacity travel together as one pair, so picking a preset sets both, and capacity
    // is never typed by hand.
    var type by remember(vehicle) { mutableStateOf(vehicle.vehicleType to vehicle.capacityTons) }
    var model by remember(vehicle) { mutableStateOf(vehicle.modelYear) }
    var permit by remember(vehicle) { mutableStateOf(vehicle.permitType) }
    var insurance by remember(vehicle) { mutableStateOf(vehicle.insuranceValidTill) }
    var fitness by remember(vehicle) { mutableStateOf(vehicle.fitnessValidTill) }
    var location by remember(vehicle) { mutableStateOf(vehicle.currentLocation) }
    var gps by remember(vehicle) { mutableStateOf(vehicle.gpsEnabled) }
    var fastag by remember(vehicle) { mutableStateOf(vehicle.fastagLinked) }
    FleetCard {
        // The heading uses the stored registration number, so it does not follow edits to the
        // plate field.
        Text(if (vehicle.id.isBlank()) "NEW TRUCK" else "EDIT ${vehicle.registrationNumber}", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(plate, { plate = it }, Modifier.fillMaxWidth().testTag("vehicle_plate"), label = { Text("Registration number") }, singleLine = true)
        Text("Type", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips compare by type name only, so a stored vehicle whose name matches a preset
            // shows that chip as selected and keeps its own capacity until a chip is tapped.
            fleetVehicleTypePresets.forEach { preset -> PortalChip(preset.first, preset.first == type.first) { type = preset } }
        }
        OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth().testTag("vehicle_model"), label = { Text("Model · year") }, singleLine = true)
        Text("Permit", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // If the stored permit matches no preset, no chip is selected, but the stored value is
            // still what gets saved unless a chip is tapped.
            fleetPermitPresets.forEach { p -> PortalChip(p, p == permit) { permit = p } }
        }
        OutlinedTextField(insurance, { insurance = it }, Modifier.fillMaxWidth().testTag("vehicle_insurance"), label = { Text("Insurance valid till") }, singleLine = true)
        OutlinedTextField(fitness, { fitness = it }, Modifier.fillMaxWidth().testTag("vehicle_fitness"), label = { Text("Fitness valid till") }, singleLine = true)
        OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth().testTag("vehicle_location"), label = { Text("Current location") }, singleLine = true)
        FormCheck("GPS tracker", gps) { gps = it }
        FormCheck("FASTag linked", fastag) { fastag = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("Cancel", color = SlateBody) }
            // On failure nothing happens here: the form stays open with the typed values, and any
            // error reporting is left to the caller.
            Button(
                onClick = {
                    onSaveVehicle(
                        vehicle.id.ifBlank { null }, plate, type.first, type.second, model, vehicle.status, gps, fastag,
                        permit, insurance, fitness, location
                    ) { result -> if (result.isSuccess) onClose() }
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
            ) { Text("Save Truck", fontWeight = FontWeight.Bold) }
        }
    }
}

/** Add (blank id) or edit a driver; closes on a successful save. */
@Composable
private fun DriverForm(
    driver: FleetDriver,
    onSaveDriver: (String?, String, String, String, String, Long, String, Boolean, String, (Result<Unit>) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    var name by remember(driver) { mutableStateOf(driver.fullName) }
    var phone by remember(driver) { mutableStateOf(driver.phoneNumber) }
    var license by remember(driver) { mutableStateOf(driver.licenseNumber) }
    var licenseExpiry by remember(driver) { mutableStateOf(driver.licenseExpiry) }
    // Experience is held as text so the field can be empty while typing; it is turned into a
    // number only at save time.
    var experience by remember(driver) { mutableStateOf(driver.experienceYears.toString()) }
    var homeHub by remember(driver) { mutableStateOf(driver.homeHub) }
    var kycVerified by remember(driver) { mutableStateOf(driver.kycVerified) }
    FleetCard {
        // The heading uses the stored name, not the name being typed.
        Text(if (driver.id.isBlank()) "NEW DRIVER" else "EDIT ${driver.fullName}", color = SlateMuted, style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("driver_name"), label = { Text("Full name") }, singleLine = true)
        // The phone keyboard is only an input hint; the field accepts and saves whatever
        // characters are entered.
        OutlinedTextField(
            phone, { phone = it }, Modifier.fillMaxWidth().testTag("driver_phone"), label = { Text("Mobile number") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        OutlinedTextField(license, { license = it }, Modifier.fillMaxWidth().testTag("driver_license"), label = { Text("Driving licence number") }, singleLine = true)
        OutlinedTextField(licenseExpiry, { licenseExpiry = it }, Modifier.fillMaxWidth().testTag("driver_license_expiry"), label = { Text("Licence valid till") }, singleLine = true)
        OutlinedTextField(
            experience, { experience = it.filter(Char::isDigit) }, Modifier.fillMaxWidth().testTag("driver_experience"),
            label = { Text("Experience (years)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(homeHub, { homeHub = it }, Modifier.fillMaxWidth().testTag("driver_hub"), label = { Text("Home hub") }, singleLine = true)
        FormCheck("KYC documents verified", kycVerified) { kycVerified = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("Cancel", color = SlateBody) }
            Button(
                onClick = {
                    onSaveDriver(
                        driver.id.ifBlank { null }, name, phone, license, licenseExpiry, experience.toLongOrNull() ?: 0L,
                        driver.status, kycVerified, homeHub
                    ) { result -> if (result.isSuccess) onClose() }
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = TruckOrange)
            ) { Text("Save Driver", fontWeight = FontWeight.Bold) }
        }
    }
}
