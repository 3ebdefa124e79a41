/*
 * Tests the fleet, live GPS, admin directory, platform policy, duplicate-trip cleanup and
 * role-based tab rules, all through the real view model in VmHarness. Some tests use two
 * harnesses, a user and the admin account, to show that a change by one appears in the other's
 * streams. Device location is supplied through Robolectric's shadow LocationManager. Extra trip
 * copies and admin grants are written straight into Firestore, outside the view model. Every
 * harness a test opens is closed afterwards.
 */
package com.example.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.data.defaultVehicleOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Fleet, live GPS, the admin directory, policy, duplicate scan and the role rules, through the view model. */
@RunWith(RobolectricTestRunner::class)
class ViewModelFleetAdminJobsTest {
    private val opened = mutableListOf<VmHarness>()
    private fun user(email: String, role: PortalRole = PortalRole.SHIPPER, name: String = "Asha Rao") =
        VmHarness(email, role, name).also { opened += it }

    /**
     * Closes every harness opened in the test, including any left open by a failed assertion.
     */
    @After fun tearDown() = opened.forEach { it.close() }

    /**
     * Posts a 12,000 fare booking, waits until the user's trip list holds exactly one trip, and
     * returns that trip. It therefore assumes the user had no trips before the call.
     */
    private fun bookedTrip(s: VmHarness) = s.vm.postLoadBooking(
        "Pune, Hinjewadi", "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG Cartons",
        defaultVehicleOptions[1], true, false, true, 12_000,
    ).let { s.until("the trip") { s.data(s.vm.tripsState).size == 1 }; s.data(s.vm.tripsState).single() }

    @Test fun fleetTrucksAndDriversSaveAssignChangeAndDelete() {
        val f = user("fleet.owner@mail.test", PortalRole.FLEET_OWNER, name = "Apex Roadways")
        val trucks = { f.data(f.vm.fleetVehiclesState) }
        val drivers = { f.data(f.vm.fleetDriversState) }
        // A null first argument saves a new vehicle rather than editing an existing one. The
        // optional callback lets a caller inspect the save result.
        fun saveTruck(plate: String, done: (Result<Unit>) -> Unit = {}) = f.vm.saveFleetVehicle(
            null, plate, "14ft Open / 4 Ton", 4.0, "2023", "AVAILABLE", true, true, "National Permit", "Dec 2026", "Mar 2027", "Pune", done,
        )
        saveTruck("mh12ab1234")
        f.until("the truck") { trucks().size == 1 }
        // With one truck already saved, this second save is refused: a limit notice is shown and
        // the callback gets a failure.
        var second: Result<Unit>? = null
        saveTruck("MH14CD5678") { second = it }
        f.settle()
        assertEquals("Fleet Vehicle Limit Reached", f.vm.kycRestrictionNotice.value?.title)
        assertTrue(second!!.isFailure)

        f.vm.saveFleetDriver(null, "Ravi Kumar", "9876543210", "MH1220110012345", "Nov 2028", 6, "AVAILABLE", true, "Pune")
        f.until("the driver") { drivers().size == 1 }
        val truck = trucks().single()
        // The plate was entered in lower case and is stored upper-cased: mh12ab1234 becomes
        // MH12AB1234.
        assertEquals("MH12AB1234", truck.registrationNumber)
        // Assignment updates both records: the truck gets the driver's name and the driver gets
        // the truck's id.
        f.vm.assignDriverToVehicle(truck, drivers().single())
        f.until("the assignment") { trucks().single().assignedDriverName == "Ravi Kumar" && drivers().single().assignedVehicleId == truck.id }
        f.vm.updateFleetVehicleStatus(trucks().single(), "IN_TRANSIT")
        f.until("the status") { trucks().single().status == "IN_TRANSIT" }
        // The confirmation message prints the status with its underscore replaced by a space.
        assertTrue("MH12AB1234 marked as IN TRANSIT." in f.messages)
        f.vm.deleteFleetVehicle(trucks().single())
        // Deleting the truck also clears the driver's assignedVehicleId, so the driver stays on
        // the list but is unassigned.
        f.until("the removal") { trucks().isEmpty() && drivers().single().assignedVehicleId.isEmpty() }
    }

    @Test fun liveGpsBroadcastPublishesTheDeviceFixUntilStopped() {
        val s = user("driver.gps@mail.test")
        val trip = bookedTrip(s)
        s.vm.selectTripCode(trip.tripCode)
        s.until("the tracked trip") { s.vm.activeTrackTrip.value?.id == trip.id }
        // Location permissions are granted and the GPS provider is enabled before the broadcast
        // starts.
        shadowOf(s.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = s.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        s.vm.startLiveGpsBroadcast(s.app, trip, null, "Ravi", "DRIVER_GPS")
        // Starting the broadcast twice is deliberate. The checks below show it stays live and that
        // the one fix is recorded only once.
        s.vm.startLiveGpsBroadcast(s.app, trip, null, "Ravi", "DRIVER_GPS")
        s.settle()
        // The fix is given the current wall-clock and elapsed-realtime timestamps.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.52; longitude = 73.85; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        s.until("the published fix") { s.vm.liveTelemetryState.value?.latitude == 18.52 }
        val live = s.vm.liveTelemetryState.value!!
        assertTrue(live.trackingActive)
        assertEquals("Ravi", live.driverName)
        assertTrue("a restarted broadcast stays live", s.vm.isBroadcastingGps.value)
        // A single breadcrumb, even though the broadcast was started twice.
        assertEquals(listOf(18.52 to 73.85), s.vm.gpsBreadcrumbs.value)

        // Stopping publishes telemetry with trackingActive set to false and clears
        // isBroadcastingGps.
        s.vm.stopLiveGpsBroadcast(trip)
        s.until("the stop") { s.vm.liveTelemetryState.value?.trackingActive == false }
        assertFalse(s.vm.isBroadcastingGps.value)
    }

    @Test fun adminDirectoryCreatesEditsAndDeletesAnInvitedUser() {
        val a = user("admin@mail.example", name = "Ops Admin")
        val directory = { a.data(a.vm.managedDirectoryState) }
        // Waits for admin status and for the admin's own row in the directory. That row is needed
        // later for the self-edit checks.
        a.until("the directory") { a.vm.isAdmin.value && directory().any { it.userId == a.uid } }
        a.vm.adminCreateUser("Ravi Kumar", "ravi.kumar@mail.test", PortalRole.FLEET_OWNER, 10_000, 2_000)
        a.until("the invited user") { directory().any { it.email == "ravi.kumar@mail.test" } }
        val invited = directory().first { it.email == "ravi.kumar@mail.test" }
        assertTrue(invited.hasRoleInvite)
        // An invited user has a role invite but no userId, since no account has signed in for that
        // email yet.
        assertNull(invited.userId)
        assertEquals(PortalRole.FLEET_OWNER, invited.role)

        var outcome: Result<Unit>? = null
        a.vm.adminSaveManagedUser(invited, "Ravi K", PortalRole.PILOT_DRIVER, "SUSPENDED", 5_000, 0) { outcome = it }
        a.until("the edit") { directory().any { it.displayName == "Ravi K" && it.role == PortalRole.PILOT_DRIVER && it.accountStatus == "SUSPENDED" } }
        a.vm.adminDeleteManagedUser(directory().first { it.displayName == "Ravi K" }) { outcome = it }
        a.until("the removal") { outcome?.isSuccess == true && directory().none { it.email == "ravi.kumar@mail.test" } }
        // The create, edit and delete leave entries in the audit log.
        assertTrue(a.data(a.vm.auditLogsState).isNotEmpty())

        val self = directory().first { it.userId == a.uid }
        // The admin may not edit or delete their own entry. Both failures are asserted with no
        // settle() in between, so these callbacks must fire before the calls return.
        a.vm.adminSaveManagedUser(self, "Ops", PortalRole.SHIPPER, "ACTIVE", 0, 0) { outcome = it }
        assertTrue(outcome!!.isFailure)
        a.vm.adminDeleteManagedUser(self) { outcome = it }
        assertTrue(outcome!!.isFailure)
    }

    @Test fun adminPolicyAndMaintenanceReachOtherUsers() {
        val s = user("shipper.policy@mail.test")
        val a = user("admin@mail.example", name = "Ops Admin")
        a.until("admin access") { a.vm.isAdmin.value }
        // Changes only the platform fee on a copy of the current config. The shipper's harness
        // then sees 3.0, which shows the config is shared live across users.
        a.vm.adminSaveSystemConfig(a.vm.systemConfigState.value.copy(platformFeePercent = 3.0))
        s.until("the new fee") { s.vm.systemConfigState.value.platformFeePercent == 3.0 }
        assertTrue(a.messages.any { it.startsWith("Policy synced live: Platform Fee 3") })
        a.vm.adminSetMaintenanceMode(true)
        s.until("maintenance") { s.vm.systemConfigState.value.maintenanceMode }
        assertTrue("Maintenance Mode ENABLED live. Non-admin users are gated & notice emails queued." in a.messages)
        // A non-admin tries to turn maintenance off. After settling, the mode is still on.
        s.vm.adminSetMaintenanceMode(false)
        s.settle()
        assertTrue(s.vm.systemConfigState.value.maintenanceMode)
    }

    @Test fun duplicateScanDeletesTheRepeatedTrip() {
        val s = user("shipper.dups@mail.test")
        val trip = bookedTrip(s)
        // Writes a second trip document with the same fields straight into the user's trips
        // collection, bypassing the view model. This gives the scan a real duplicate to find.
        runBlocking { s.db.collection("users").document(s.uid).collection("trips").document("copy-1").set(trip.copy(id = "")).await() }
        s.until("the copy") { s.data(s.vm.tripsState).size == 2 }
        s.vm.runDuplicacyDiagnostic()
        // The scan deletes exactly one trip, leaves one trip behind and reports the count.
        // isRunningDiagnostic is back to false once it finishes.
        s.until("the scan") { s.vm.diagnosticReport.value?.duplicateTripsDeleted == 1 && s.data(s.vm.tripsState).size == 1 }
        assertTrue(s.messages.any { it.startsWith("Cleaned 1 duplicate(s): 1 trips") })
        assertFalse(s.vm.isRunningDiagnostic.value)
    }

    @Test fun roleRulesDecideTabsAndAnAdminGrantAllowsPreview() {
        val s = user("shipper.roles@mail.test")
        assertEquals(PortalRole.SHIPPER, s.vm.effectiveRole.value)
        assertEquals(listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK), s.vm.allowedTabs.value)
        // Both calls are refused for a shipper: the Fleet tab is not allowed, so it is rejected
        // with a message, and previewRole stays null.
        s.vm.selectTab(MainTab.FLEET)
        s.vm.setPreviewRole(PortalRole.FLEET_OWNER)
        var deleted: Result<Unit>? = null
        // A non-admin's directory delete fails.
        s.vm.adminDeleteManagedUser(
            ManagedDirectoryUser("x", "x", "X", "x@mail.test", PortalRole.SHIPPER, "ACTIVE", 0, 0, true, false)
        ) { deleted = it }
        s.settle()
        assertTrue("Your role (Shipper) does not include Fleet." in s.messages)
        assertNull(s.vm.previewRole.value)
        assertTrue(deleted!!.isFailure)

        // Changing the role in the profile document switches the effective role, and the selected
        // tab moves to LOAD_BOARD.
        s.setProfile("role" to PortalRole.FLEET_OWNER.apiValue)
        s.until("the profile role") { s.vm.effectiveRole.value == PortalRole.FLEET_OWNER }
        assertEquals(MainTab.LOAD_BOARD, s.vm.selectedTab.value)

        // An adminGrants document keyed by this uid is enough to make the user an admin, with
        // ADMIN as the effective role.
        runBlocking { s.db.collection("adminGrants").document(s.uid).set(mapOf("uid" to s.uid)).await() }
        s.until("the admin grant") { s.vm.isAdmin.value && s.vm.effectiveRole.value == PortalRole.ADMIN }
        assertTrue(MainTab.ADMIN in s.vm.allowedTabs.value)
        // An admin can preview another role. Previewing PILOT_DRIVER moves the selected tab to
        // LIVE_TRACK.
        s.vm.setPreviewRole(PortalRole.PILOT_DRIVER)
        s.until("the preview") { s.vm.effectiveRole.value == PortalRole.PILOT_DRIVER }
        assertEquals(MainTab.LIVE_TRACK, s.vm.selectedTab.value)
        // Selecting the Admin tab ends the preview, so the effective role goes back to ADMIN.
        s.vm.selectTab(MainTab.ADMIN)
        s.until("the admin tab") { s.vm.selectedTab.value == MainTab.ADMIN }
        assertNull(s.vm.previewRole.value)
        assertEquals(PortalRole.ADMIN, s.vm.effectiveRole.value)
    }
}
