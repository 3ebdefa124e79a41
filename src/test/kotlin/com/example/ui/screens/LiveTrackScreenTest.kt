/*
 * Drives the live-tracking screen under Robolectric against a real view model held by a VmHarness,
 * wired as the shell wires it through the private Track composable. Each test first builds state
 * through the view model, such as the fleet and the bookings, and then renders Track. It then
 * clicks through the UI and waits on view-model flows with the harness's until before asserting on
 * rendered text. Location permission dialogs are answered by hand through answerPermissions, and
 * GPS fixes are injected through the shadow LocationManager, so the order of click, answer, settle
 * and then simulate matters. Every harness a test opens is recorded and closed after it.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.DeviceGpsFix
import com.example.data.PortalRole
import com.example.data.defaultVehicleOptions
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.VmHarness
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tracking tab on the real view model and repository: broadcast, ping and stop from the device, the view reading the telemetry back. */
@RunWith(RobolectricTestRunner::class)
class LiveTrackScreenTest {
    /**
     * An Android compose rule with a ComponentActivity is used rather than a plain compose rule,
     * because answerPermissions reads and answers activity-result requests through
     * shadowOf(rule.activity).
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Harnesses created by a test, which tearDown closes one by one so no view model or repository
     * outlives its test.
     */
    private val opened = mutableListOf<VmHarness>()
    /**
     * The pair of names echoed back in every permission answer; the answer gives both the same
     * outcome.
     */
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @After fun tearDown() = opened.forEach { it.close() }

    /** The LIVE_TRACK tab as the shell passes it (screens-api.md). */
    @Composable
    private fun Track(vm: TruckwalaViewModel) {
        // Read from composition so the start and ping callbacks pass this context, the test
        // activity here, to the view model.
        val context = LocalContext.current
        // Each flow is collected here so any view-model change recomposes LiveTrackScreen, which
        // lets the tests assert on rendered text after waiting on the flows.
        val trips by vm.trackableTripsState.collectAsState()
        val anchor by vm.activeTrackTrip.collectAsState()
        val telemetry by vm.liveTelemetryState.collectAsState()
        val role by vm.effectiveRole.collectAsState()
        val vehicles by vm.fleetVehiclesState.collectAsState()
        val drivers by vm.fleetDriversState.collectAsState()
        val broadcasting by vm.isBroadcastingGps.collectAsState()
        val pinging by vm.isPingingGps.collectAsState()
        val status by vm.gpsStatusMessage.collectAsState()
        val crumbs by vm.gpsBreadcrumbs.collectAsState()
        // activeTrip falls back to the first trackable trip while no anchor is selected; the fleet
        // lists pass through only in the Success state, and loading or error states become empty
        // lists.
        LiveTrackScreen(
            activeTrip = anchor ?: trips.firstOrNull(), trips = trips, telemetry = telemetry, role = role,
            fleetVehicles = (vehicles as? UiState.Success)?.data.orEmpty(),
            fleetDrivers = (drivers as? UiState.Success)?.data.orEmpty(),
            isBroadcastingGps = broadcasting, isPingingGps = pinging, gpsStatusMessage = status, gpsBreadcrumbs = crumbs,
            onAnchorSwitch = { vm.selectTripCode(it.tripCode) },
            onStartGpsBroadcast = { t, v, d, s -> vm.startLiveGpsBroadcast(context, t, v, d, s) },
            onPingGpsOnce = { t, v, d, s -> vm.pingLiveGpsOnce(context, t, v, d, s) },
            onStopGpsBroadcast = { vm.stopLiveGpsBroadcast(it) },
            onOpenTripPod = { vm.openSubScreen(SubScreen.TRIP_POD) },
            onOpenTaxInvoice = { vm.openSubScreen(SubScreen.TAX_INVOICE) },
            onOpenSubScreen = vm::openSubScreen,
        )
    }

    /**
     * Posts one booking and blocks until the trip list holds count entries, so callers must pass
     * the running total (1, then 2) and not 1 each time.
     */
    private fun book(s: VmHarness, origin: String, destination: String, count: Int) {
        s.vm.postLoadBooking(origin, destination, 150, 4, "Today • Immediate", "FMCG Cartons", defaultVehicleOptions[1], true, false, true, 12_000)
        s.until("trip $count") { s.data(s.vm.tripsState).size == count }
    }

    /**
     * Scrolls first because the target may be off screen, and waitForIdle lets the resulting
     * view-model state recompose before the next assertion.
     */
    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Answers the location request that the screen has just made, granted or denied, as the system's dialog does. */
    private fun answerPermissions(granted: Boolean) {
        // Reading nextStartedActivityForResult takes the recorded request off the list, so each
        // call answers one dialog, and a later read is null unless the screen asks again; the ping
        // step relies on this.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertNotNull("the screen asks for location", request)
        // Granting on the shadow application makes later permission checks pass; a denial changes
        // nothing, so the second Start has to ask again.
        if (granted) shadowOf(rule.activity.application).grantPermissions(*perms)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result intent of a permission request: the requested names plus one result code per
        // name, all equal to result.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { result })
        // The result is delivered on the UI thread so the activity's result callbacks, and the
        // view-model calls they make, run there as they would on a device.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, answer) }
        rule.waitForIdle()
    }

    @Test fun fleetOwnerBroadcastsAfterTheGrantSeesTheFixThenStopsAndPingsOnce() {
        val f = VmHarness("fleet.track@mail.test", PortalRole.FLEET_OWNER, "Apex Roadways").also { opened += it }
        f.vm.saveFleetVehicle(null, "MH12AB1234", "14ft Open / 4 Ton", 4.0, "2023", "AVAILABLE", true, true, "National Permit", "Dec 2026", "Mar 2027", "Pune")
        f.vm.saveFleetDriver(null, "Ravi Kumar", "9876543210", "MH1220110012345", "Nov 2028", 6, "AVAILABLE", true, "Pune")
        book(f, "Pune, Hinjewadi", "Mumbai, JNPT", 1)
        // The vehicle and driver chips clicked below are only rendered once both fleet lists reach
        // the screen as Success with one entry each.
        f.until("the fleet") { f.data(f.vm.fleetVehiclesState).size == 1 && f.data(f.vm.fleetDriversState).size == 1 }
        val trip = f.data(f.vm.tripsState).single()
        // The same shadow LocationManager has GPS enabled before the broadcast starts and later
        // injects the fix.
        val lm = f.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        rule.setContent { Track(f.vm) }

        // The truck and driver are chosen before starting, so the telemetry carries them and the
        // screen later shows "MH12AB1234 · Ravi Kumar".
        click("MH12AB1234")
        click("Ravi Kumar")
        click("Start live GPS")
        // A denied answer must leave isBroadcastingGps false and put the refusal text both in the
        // view model and on screen.
        answerPermissions(granted = false)
        f.until("the refusal") { f.vm.gpsStatusMessage.value == "Location permission is required to stream live GPS." }
        rule.onNodeWithText("Location permission is required to stream live GPS.").assertExists()
        assertEquals(false, f.vm.isBroadcastingGps.value)

        // Starting again raises a fresh request because nothing was granted the first time.
        click("Start live GPS")
        answerPermissions(granted = true)
        // settle is called before the fix is injected, so the fix arrives after the broadcast has
        // started.
        f.settle()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.75; longitude = 73.40; accuracy = 8f; speed = 12.5f; bearing = 300f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waits on the view model first, then waitForIdle lets the screen recompose with the
        // published telemetry.
        f.until("the published fix") { f.vm.liveTelemetryState.value?.latitude == 18.75 }
        rule.waitForIdle()
        rule.onAllNodesWithText("18.7500°N, 73.4000°E").assertCountEquals(2) // the position card and the breadcrumb
        rule.onAllNodesWithText("Near Pune (~49 km), Maharashtra").assertCountEquals(2) // and the LIVE milestone
        // Worked values: a speed of 12.5 m/s × 3.6 = 45 km/h, the 300° bearing lies in the
        // north-west sector, an accuracy of 8 shows as ±8 m, and 18.75/73.40 print to four
        // decimals as 18.7500°N, 73.4000°E.
        rule.onNodeWithText("45 km/h · heading NW · ±8 m · FLEET_GPS").assertExists()
        rule.onNodeWithText("Covered 52 km · Remaining 67 of 119 km").assertExists()
        rule.onNodeWithText("MH12AB1234 · Ravi Kumar").assertExists()
        rule.onNodeWithText("LIVE").assertExists()
        rule.onNodeWithText("Breadcrumbs: 1 points").assertExists()
        // The published telemetry is keyed by the booked trip's id, the same key the shipper test
        // publishes under.
        assertEquals(trip.id, f.vm.liveTelemetryState.value!!.tripId)

        click("Stop broadcast")
        // Stopping must set trackingActive to false, after which the badge reads STANDBY and the
        // paused message shows.
        f.until("the stop") { f.vm.liveTelemetryState.value?.trackingActive == false }
        rule.waitForIdle()
        rule.onNodeWithText("STANDBY").assertExists()
        rule.onNodeWithText("Live GPS broadcast paused.").assertExists()

        click("Ping once")
        // Permission was granted earlier, so Ping once must not record a new activity-for-result
        // request.
        assertNull("granted already: no new request", shadowOf(rule.activity).nextStartedActivityForResult)
        // The ping is complete once telemetry is active again and isPingingGps has dropped back;
        // it adds a second breadcrumb after the broadcast's first fix.
        f.until("the ping") { f.vm.liveTelemetryState.value?.trackingActive == true && !f.vm.isPingingGps.value }
        rule.waitForIdle()
        rule.onNodeWithText("Breadcrumbs: 2 points").assertExists()
        rule.onNodeWithText("LIVE").assertExists()
    }

    @Test fun shipperSwitchesTripsReadsTheDriversFixAndOpensPodInvoiceAndAlerts() {
        // The harness built from an email alone plays the shipper here, and it books two trips so
        // the screen has trips to switch between.
        val s = VmHarness("shipper.track@mail.test").also { opened += it }
        book(s, "Pune, Hinjewadi", "Mumbai, JNPT", 1)
        book(s, "Surat Market", "Delhi, Okhla", 2)
        val first = s.data(s.vm.tripsState).first { it.origin.startsWith("Pune") }
        // The carrier's device publishes under the trip id, as the broadcast does.
        runBlocking {
            // Publishes straight through the repository under the Pune trip, as the carrier's
            // device would; getOrThrow fails the test if the publish returns a failure.
            s.repo.publishLiveGpsFix(first, DeviceGpsFix(18.75, 73.40, 45.0, 300.0, 8.0, "gps", 1L), "Lonavala Ghat", "Ravi", "MH12AB1234", "14ft Open", "DRIVER_GPS", null)
        }.getOrThrow()
        rule.setContent { Track(s.vm) }
        rule.waitForIdle()
        // Before a trip is picked, this shipper's screen shows the awaiting-fix text and no Start
        // live GPS button.
        rule.onNodeWithText("Awaiting the first GPS fix", substring = true).assertExists()
        rule.onNodeWithText("Start live GPS").assertDoesNotExist()

        // Clicking the trip code calls selectTripCode, and the test waits until liveTelemetryState
        // follows to that trip's id.
        click(first.tripCode)
        s.until("the anchor") { s.vm.liveTelemetryState.value?.tripId == first.id }
        rule.waitForIdle()
        rule.onNodeWithText("Pune, Hinjewadi → Mumbai, JNPT").assertExists()
        rule.onAllNodesWithText("Lonavala Ghat").assertCountEquals(2) // the position card and the LIVE milestone
        rule.onNodeWithText("MH12AB1234 · Ravi").assertExists()
        // Only the presence of track_eta is checked, not its value.
        rule.onNodeWithTag("track_eta").assertExists()

        click("Trip POD")
        // Each button routes through openSubScreen, so subScreen changes right after each click
        // without any waiting.
        assertEquals(SubScreen.TRIP_POD, s.vm.subScreen.value)
        click("Tax invoice")
        assertEquals(SubScreen.TAX_INVOICE, s.vm.subScreen.value)
        click("WhatsApp alerts")
        assertEquals(SubScreen.WHATSAPP_ALERTS, s.vm.subScreen.value)
    }
}
