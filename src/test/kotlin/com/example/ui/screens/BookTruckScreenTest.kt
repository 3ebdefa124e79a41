/*
 * Tests the book-truck tab with Compose UI tests on Robolectric. Each test builds a VmHarness for
 * a signed-in shipper, seeds the wallet with setProfile, and renders BookTruckScreen wired to the
 * view model's flows as show() collects them. Tests act through the UI, then read the stored trips
 * back from tripsState through h.data. setConfig writes the global system config document and
 * waits until the view model has seen it. Every test must call show(), because tearDown reads the
 * lateinit harness.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.AddressAutocompleteService
import com.example.data.OfflineGeocoder
import com.example.data.SystemConfig
import com.example.host.NominatimStandIn
import com.example.ui.SubScreen
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.theme.TruckwalaTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The BOOK_TRUCK tab on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h6000dp")
class BookTruckScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Assigned by show(), so each test gets its own harness for its own email, and tearDown closes
     * it.
     */
    private lateinit var h: VmHarness

    @After fun tearDown() {
        h.close()
        // Runs after every test, including tests that never started the search server.
        NominatimStandIn.stop()
    }

    /** A signed-in shipper with this wallet, and the tab wired as the shell wires it. */
    private fun show(email: String, wallet: Long) {
        h = VmHarness(email)
        // The wallet is written to the stored profile, so the screen sees it only after
        // profileState emits a Success.
        h.setProfile("walletBalance" to wallet)
        compose.setContent {
            TruckwalaTheme {
                val submitting by h.vm.isSubmittingBooking.collectAsState()
                val profile by h.vm.profileState.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                BookTruckScreen(
                    isSubmittingBooking = submitting,
                    walletBalance = (profile as? UiState.Success)?.data?.walletBalance ?: 48250L,
                    systemConfig = config,
                    onOpenWalletScreen = { h.vm.openWalletScreen() },
                    onPostBooking = h.vm::postLoadBooking,
                )
            }
        }
    }

    private fun setConfig(config: SystemConfig) {
        // Writes the systemConfig/global document and blocks until the write task completes.
        runBlocking { h.db.collection("systemConfig").document("global").set(config).await() }
        // Only the fee mode and the booking switch are compared, and they are enough to tell this
        // file's configs apart; a config that differed only in other fields would pass this wait
        // at once.
        h.until("the config") {
            h.vm.systemConfigState.value.let { it.platformFeeMode == config.platformFeeMode && it.allowNewBookings == config.allowNewBookings }
        }
        // Lets the screen recompose with the new config before the test looks for nodes.
        compose.waitForIdle()
    }

    private fun trips() = h.data(h.vm.tripsState)

    // With no search server and the platform geocoder failing, the local hubs still come up.
    @Config(shadows = [OfflineGeocoder::class])
    @Test fun offlineSearchStillOffersTheLocalHubs() {
        show("asha.offline@mail.test", 48_250)
        // Only part of the hub name is typed; the test passes once the full name shows as a
        // suggestion within 10 seconds.
        compose.onNodeWithTag("drop_field").performTextInput("Chakan Phase")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pune Ind. Park, Chakan Phase II").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun addressSearchGoodsSlotAndAddOnsPostTheBooking() {
        // Started before show() so the pickup search has a server to query.
        NominatimStandIn.start()
        show("asha.book@mail.test", 48_250)
        compose.onNodeWithText("Post Load", substring = true).performClick()
        // Posting with empty locations is refused with an on-screen message, before any trip is
        // written.
        compose.onNodeWithText("Enter both pickup and drop locations.").assertExists()

        // Pickup from the search server, drop from the local hubs.
        compose.onNodeWithTag("pickup_field").performTextInput("Kalamboli")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Kalamboli Steel Market", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // More than one node can match the substring, so the first one is clicked.
        compose.onAllNodesWithText("Kalamboli Steel Market", substring = true).onFirst().performClick()
        compose.onNodeWithTag("drop_field").performTextInput("Chakan")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pune Ind. Park, Chakan Phase II").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pune Ind. Park, Chakan Phase II").performClick()
        // The expected corridor comes from the same function and the same coordinates, so the test
        // checks the screen's wiring rather than fixed distance numbers.
        val expected = AddressAutocompleteService.estimateCorridor(19.0330, 73.1010, 18.7606, 73.8636)
        compose.onNodeWithText("${expected.distanceKm} km · ~${expected.transitHours} h transit").assertExists()

        // The goods pick their recommended truck (17ft closed, ₹17,800).
        compose.onNodeWithText("FMCG / Packaged Goods").performClick()
        compose.onNodeWithText("Tomorrow • Morning").performClick()
        compose.onNodeWithText("Loading helper").performClick()
        // The button label carries the total, so this click also checks the fare the screen
        // computed.
        compose.onNodeWithText("Post Load · ₹17,800").performClick()

        h.until("the trip") { trips().size == 1 }
        val trip = trips().single()
        // Only the prefix of the origin is checked, because the search result can add text after
        // the place name.
        assertTrue(trip.origin.startsWith("Kalamboli Steel Market"))
        assertEquals("Pune Ind. Park, Chakan Phase II, Maharashtra", trip.destination)
        assertEquals(expected.distanceKm, trip.distanceKm)
        assertEquals(expected.transitHours, trip.transitHours)
        assertEquals("FMCG / Packaged Goods", trip.goodsCategory)
        assertEquals("17ft Closed / 5.5 Ton", trip.vehicleType)
        assertEquals("Tomorrow • Morning", trip.scheduleSlot)
        assertEquals(17_800L, trip.totalFare)
        // Insurance and GST were never clicked in this test, so they come from the screen's
        // starting state or from the goods choice.
        assertTrue(trip.loadingHelper && trip.transitInsurance && trip.gstInvoiceRequired)
    }

    @Test fun corridorFareWithShipperFeeAndShortWalletGoesToTheWallet() {
        show("asha.fare@mail.test", 20_000)
        // Adds a 2% platform fee that the shipper pays on top of freight.
        setConfig(SystemConfig(platformFeeMode = "SHIPPER_ADDON", platformFeePercent = 2.0))
        // A preset corridor fills pickup and drop with one click.
        compose.onNodeWithText("Navi Mumbai, Turbhe MIDC Gate 3 → Pune Ind. Park, Chakan Phase II").performClick()
        compose.onNodeWithText("140 km · ~4 h transit").assertExists()
        compose.onNodeWithText("EXPRESSWAY FASTAG").assertExists()
        // 14ft open: ₹14,800 freight + 2% shipper fee ₹296.
        compose.onNodeWithText("₹296").assertExists()
        // 14,800 + 296 = 15,096, where 296 is 2% of 14,800.
        compose.onNodeWithText("Post Load · ₹15,096").assertExists()

        // 40ft flatbed: ₹49,150 + ₹983 is more than the wallet holds.
        compose.onNodeWithText("40ft Flatbed / 25 Ton").performClick()
        // The total of 50,133 is above the 20,000 wallet, so the post button becomes a top-up
        // button that opens the wallet instead of posting.
        compose.onNodeWithText("Top Up Wallet to Book").performClick()
        // Lets the view model's work finish before the sub-screen and the trips are read.
        h.settle()
        assertEquals(SubScreen.WALLET, h.vm.subScreen.value)
        assertTrue(trips().isEmpty())
    }

    @Test fun pausedBookingsAndTheKycFareLimitStopThePost() {
        show("asha.limits@mail.test", 50_000)
        // With bookings paused, the banner shows and a post attempt produces the pause message
        // instead of a trip.
        setConfig(SystemConfig(allowNewBookings = false))
        compose.onNodeWithText("New bookings are paused by System Admin.").assertExists()
        compose.onNodeWithText("Navi Mumbai, Turbhe MIDC Gate 3 → Pune Ind. Park, Chakan Phase II").performClick()
        compose.onNodeWithText("Post Load", substring = true).performClick()
        // The refusal is read from h.messages, the messages the harness collects, and not from the
        // screen.
        h.until("the pause message") { "New bookings are temporarily paused by System Admin." in h.messages }

        // Open again: a ₹29,600 reefer is over the non-KYC fare limit; the shell shows the notice.
        setConfig(SystemConfig())
        // The default config has bookings open again, so this post reaches the KYC fare check.
        compose.onNodeWithText("22ft Reefer / 8 Ton").performClick()
        compose.onNodeWithText("Post Load · ₹29,600").performClick()
        // The refusal arrives as the view model's kycRestrictionNotice, which the shell renders,
        // so the test reads that state.
        h.until("the KYC notice") { h.vm.kycRestrictionNotice.value != null }
        assertEquals("KYC Required for High-Value Bookings", h.vm.kycRestrictionNotice.value?.title)
        assertTrue(trips().isEmpty())
    }
}
