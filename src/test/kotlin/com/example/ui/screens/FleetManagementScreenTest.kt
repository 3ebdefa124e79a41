/*
 * Tests the fleet screen in two placements: as a sub-screen opened through the view model, with a
 * back action and isAdmin set, and as a tab with neither. Each test builds one fleet-owner harness
 * whose profile has KYC set to VERIFIED. It renders FleetManagementScreen with every edit callback
 * bound to the matching view model method. Tests then drive the truck and driver forms and read
 * fleetVehiclesState and fleetDriversState back to check what was stored.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.PortalRole
import com.example.ui.SubScreen
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.theme.TruckwalaTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The FLEET tab and the FLEET_MANAGEMENT sub-screen on the real view model and repository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h6000dp")
class FleetManagementScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var h: VmHarness

    @After fun tearDown() = h.close()

    /** A verified fleet owner; as a sub-screen the screen gets a back action. */
    private fun show(email: String, asSubScreen: Boolean) {
        h = VmHarness(email, PortalRole.FLEET_OWNER, "Apex Roadways")
        h.setProfile("kycStatus" to "VERIFIED")
        // Opened before setContent, so the view model starts on the sub-screen and the back click
        // can return it to NONE.
        if (asSubScreen) h.vm.openSubScreen(SubScreen.FLEET_MANAGEMENT)
        compose.setContent {
            TruckwalaTheme {
                val trucks by h.vm.fleetVehiclesState.collectAsState()
                val drivers by h.vm.fleetDriversState.collectAsState()
                FleetManagementScreen(
                    fleetVehicles = (trucks as? UiState.Success)?.data.orEmpty(),
                    fleetDrivers = (drivers as? UiState.Success)?.data.orEmpty(),
                    isAdmin = asSubScreen,
                    onBackToTabs = if (asSubScreen) ({ h.vm.closeSubScreen() }) else null,
                    onSaveVehicle = h.vm::saveFleetVehicle,
                    onUpdateVehicleStatus = h.vm::updateFleetVehicleStatus,
                    onRemoveVehicle = h.vm::deleteFleetVehicle,
                    onSaveDriver = h.vm::saveFleetDriver,
                    onUpdateDriverStatus = h.vm::updateFleetDriverStatus,
                    onRemoveDriver = h.vm::deleteFleetDriver,
                    onAssignDriverToVehicle = h.vm::assignDriverToVehicle,
                )
            }
        }
    }

    private fun type(tag: String, text: String) {
        // Clears the field first, because performTextInput appends to the existing text.
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun trucks() = h.data(h.vm.fleetVehiclesState)
    private fun drivers() = h.data(h.vm.fleetDriversState)

    @Test fun trucksAddWithPresetsEditChangeStatusAndRemove() {
        show("apex.trucks@mail.test", asSubScreen = true)
        compose.onNodeWithText("Add Truck").performClick()
        // Saving without a plate is refused with a message, and the NEW TRUCK form stays open.
        compose.onNodeWithText("Save Truck").performClick()
        h.until("the plate message") { "Enter the truck's registration number." in h.messages }
        compose.onNodeWithText("NEW TRUCK").assertExists()

        // Typed in lower case; the stored plate is upper-cased.
        type("vehicle_plate", "mh12ab1234")
        // The preset sets the type and the capacity together, 8.0 tons for this one.
        compose.onNodeWithText("22ft Reefer / 8 Ton").performClick()
        compose.onNodeWithText("Hazmat / ODC Special Permit").performClick()
        type("vehicle_location", "Chakan")
        // FASTag starts on and this click turns it off, while GPS stays on, as the assertion below
        // shows.
        compose.onNodeWithText("FASTag linked").performClick()
        compose.onNodeWithText("Save Truck").performClick()
        h.until("the truck") { trucks().size == 1 }
        var truck = trucks().single()
        assertEquals("MH12AB1234", truck.registrationNumber)
        assertEquals("22ft Reefer / 8 Ton", truck.vehicleType)
        assertEquals(8.0, truck.capacityTons, 0.0)
        assertEquals("Hazmat / ODC Special Permit", truck.permitType)
        assertEquals("Chakan", truck.currentLocation)
        assertTrue(truck.gpsEnabled && !truck.fastagLinked)
        compose.waitForIdle()
        // A successful save closes the form.
        compose.onNodeWithText("NEW TRUCK").assertDoesNotExist()

        compose.onNodeWithText("Edit").performClick()
        type("vehicle_location", "Bhiwandi")
        compose.onNodeWithText("Save Truck").performClick()
        h.until("the edit") { trucks().single().currentLocation == "Bhiwandi" }
        // The edit keeps the same id, so the save updates the truck in place.
        assertEquals(truck.id, trucks().single().id)

        compose.onNodeWithText("MAINTENANCE").performClick()
        h.until("the status") { trucks().single().status == "MAINTENANCE" }
        // Read again so the removal message can be checked against the stored plate.
        truck = trucks().single()
        compose.onNodeWithText("Remove").performClick()
        h.until("the removal") { trucks().isEmpty() }
        assertTrue("Removed truck ${truck.registrationNumber} from fleet." in h.messages)

        // Back closes the sub-screen, and the view model returns to NONE.
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(SubScreen.NONE, h.vm.subScreen.value)
    }

    @Test fun driversAddChangeStatusAssignUnassignAndRemove() {
        show("apex.drivers@mail.test", asSubScreen = false)
        // The truck is added straight through the view model, so this test drives only the driver
        // forms.
        h.vm.saveFleetVehicle(null, "MH14CD5678", "14ft Open / 4 Ton", 4.0, "2023", "AVAILABLE", true, true, "All India National Permit", "Dec 2026", "Mar 2027", "Pune")
        h.until("the truck") { trucks().size == 1 }
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()

        // The tab labels carry counts, so these clicks also confirm the list sizes.
        compose.onNodeWithText("Drivers (0)").performClick()
        compose.onNodeWithText("Add Driver").performClick()
        type("driver_name", "Ravi Kumar")
        type("driver_phone", "9876543210")
        // Typed in lower case; the stored licence is upper-cased.
        type("driver_license", "mh1220110012345")
        // Typed as text and stored as a Long.
        type("driver_experience", "7")
        type("driver_hub", "Pune")
        compose.onNodeWithText("Save Driver").performClick()
        h.until("the driver") { drivers().size == 1 }
        val driver = drivers().single()
        assertEquals("MH1220110012345", driver.licenseNumber)
        assertEquals(7L, driver.experienceYears)
        assertEquals("Pune", driver.homeHub)
        compose.waitForIdle()
        compose.onNodeWithText("OFF DUTY").performClick()
        h.until("the driver status") { drivers().single().status == "OFF_DUTY" }

        compose.onNodeWithText("Trucks (1)").performClick()
        // Clicking the driver's name on the truck card assigns that driver, and both records
        // change: the driver's id on the truck and the plate on the driver.
        compose.onNodeWithText("Ravi Kumar").performClick()
        h.until("the assignment") { trucks().single().assignedDriverId == driver.id && drivers().single().assignedVehiclePlate == "MH14CD5678" }
        compose.onNodeWithText("Driver: Ravi Kumar").assertExists()
        compose.onNodeWithText("Unassign").performClick()
        // Unassigning clears both sides to empty strings.
        h.until("the unassignment") { trucks().single().assignedDriverId.isEmpty() && drivers().single().assignedVehicleId.isEmpty() }

        compose.onNodeWithText("Drivers (1)").performClick()
        // On the Drivers tab there is one driver, so this Remove targets it.
        compose.onNodeWithText("Remove").performClick()
        h.until("the driver's removal") { drivers().isEmpty() }
    }
}
