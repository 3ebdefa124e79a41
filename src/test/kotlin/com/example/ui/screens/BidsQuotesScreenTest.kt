/*
 * Exercises the bids and quotes tab on a view model harness. show() books two trips for a shipper,
 * then has two fleet-owner workspaces bid on the second trip from the load board. It then patches
 * each stored bid's rating and ETA text in Firestore and renders the tab once the view model has
 * both. The tests check the three sort orders, switching to a trip without bids, a single counter
 * and a bulk broadcast, and what accepting a bid changes.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.PortalRole
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.defaultVehicleOptions
import com.example.ui.MainTab
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.theme.TruckwalaTheme
import kotlinx.coroutines.flow.first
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

/** The BIDS_QUOTES tab on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class BidsQuotesScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * These three are set only by show(); every test calls it first, and tearDown would throw on
     * an unset harness.
     */
    private lateinit var h: VmHarness
    private lateinit var first: TripRecord
    private lateinit var second: TripRecord

    @After fun tearDown() = h.close()

    /**
     * A shipper with two bookings; on the second, Apex Roadways quotes ₹12,500 (rated 4.9, ETA 14 hrs)
     * and Sahyadri Freight ₹11,800 (rated 4.2, ETA 9 hrs) from the load board. The tab is wired as
     * the shell wires it.
     */
    private fun show() {
        h = VmHarness("asha.bids@mail.test")
        h.vm.postLoadBooking("Pune, Hinjewadi", "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG / Packaged Goods", defaultVehicleOptions[1], true, false, true, 9_000)
        // Waiting between the two posts keeps the trip counts deterministic. The second trip is
        // then identified as whichever one the view model marks active, not by list position.
        h.until("the first trip") { h.data(h.vm.tripsState).size == 1 }
        h.vm.postLoadBooking("Thane, Majiwada", "Surat Market", 285, 6, "Today • Immediate", "Textiles, Cotton & Yarn", defaultVehicleOptions[4], true, false, true, 14_800)
        h.until("the second trip") { h.data(h.vm.tripsState).size == 2 }
        val trips = h.data(h.vm.tripsState)
        second = trips.single { it.tripCode == h.vm.activeTripCode.value }
        first = trips.single { it != second }
        runBlocking {
            // Each entry holds a carrier name, a fare in rupees, and a rating paired with ETA
            // text. The index gives carrier ids carrier-0 and carrier-1 and vehicle numbers ending
            // in 0 and 1.
            listOf(Triple("Apex Roadways", 12_500L, 4.9 to "ETA 14 hrs"), Triple("Sahyadri Freight", 11_800L, 4.2 to "ETA 9 hrs"))
                .forEachIndexed { i, (name, fare, extra) ->
                    val carrier = "carrier-$i"
                    h.repo.ensureInitialWorkspace(carrier, name, "$carrier@mail.test", PortalRole.FLEET_OWNER, true).getOrThrow()
                    // The carrier finds the second trip on its first load-board emission by trip
                    // code, and single() throws unless exactly one load matches.
                    val load = h.repo.observeLoads(carrier).first().single { it.tripCode == second.tripCode }
                    h.repo.submitLoadBoardBid(carrier, name, load, fare, false, "MH12AB10$i", "Driver $i").getOrThrow()
                    // The bid is looked up in the shipper's bids subcollection by carrier name,
                    // and single() requires exactly one bid per carrier. Rating and ETA text are
                    // then set on that stored document.
                    val bid = h.db.collection("users").document(h.uid).collection("bids").whereEqualTo("carrierName", name).get().await().documents.single()
                    bid.reference.update(mapOf("rating" to extra.first, "deliveryInfo" to extra.second)).await()
                }
        }
        // Both bids must reach the view model with their patched ETA text before the tab is
        // rendered, so the sort assertions see final values.
        h.until("the bids") { h.data(h.vm.bidsState).count { it.deliveryInfo.startsWith("ETA") } == 2 }
        compose.setContent {
            TruckwalaTheme {
                val tripsState by h.vm.tripsState.collectAsState()
                val bidsState by h.vm.bidsState.collectAsState()
                val code by h.vm.activeTripCode.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                val all = (tripsState as? UiState.Success)?.data.orEmpty()
                // When no trip matches the active code, the first trip is shown instead.
                val activeTrip = all.firstOrNull { it.tripCode == code } ?: all.firstOrNull()
                // onAcceptBid passes the trip that owns the bid's trip code and falls back to the
                // shown trip only if none matches.
                BidsQuotesScreen(
                    activeTrip = activeTrip,
                    trips = all,
                    bids = (bidsState as? UiState.Success)?.data.orEmpty(),
                    systemConfig = config,
                    onSelectTrip = { h.vm.selectTripCode(it.tripCode) },
                    onCounterOffer = h.vm::submitCounterOffer,
                    onBulkCounterOffer = h.vm::sendBulkCounterOffer,
                    onAcceptBid = { bid -> h.vm.acceptCarrierBid(bid, all.find { it.tripCode == bid.tripCode } ?: activeTrip) },
                )
            }
        }
    }

    /**
     * Reads each bid card's carrier label in display order. single() requires each tagged node to
     * carry exactly one text.
     */
    private fun carriers() = compose.onAllNodesWithTag("bid_carrier").fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].single().text }

    /**
     * Reads from view model state, not the UI, so it reflects Firestore updates once they arrive.
     */
    private fun bid(name: String) = h.data(h.vm.bidsState).single { it.carrierName == name }

    /**
     * The default order puts the ₹11,800 bid before the ₹12,500 one. Top Rated puts 4.9 before
     * 4.2, and Fastest Delivery puts 9 hrs before 14 hrs. Selecting the first trip, which has no
     * bids, must show the waiting text and an empty list.
     */
    @Test fun pickTheTripAndSortItsBids() {
        show()
        assertEquals(listOf("Sahyadri Freight", "Apex Roadways"), carriers())
        compose.onNodeWithText("Top Rated").performClick()
        assertEquals(listOf("Apex Roadways", "Sahyadri Freight"), carriers())
        compose.onNodeWithText("Fastest Delivery").performClick()
        assertEquals(listOf("Sahyadri Freight", "Apex Roadways"), carriers())

        compose.onNodeWithText(first.tripCode).performClick()
        h.settle()
        assertEquals(first.tripCode, h.vm.activeTripCode.value)
        compose.onNodeWithText("Waiting for carrier bids on ${first.tripCode}.").assertExists()
        assertTrue(carriers().isEmpty())
    }

    @Test fun counterOneBidThenBroadcastToAllOpenBids() {
        show()
        // The first Counter button belongs to the top card, which under the default order is the
        // ₹11,800 bid. Sending with an empty field shows the validation message.
        compose.onAllNodesWithText("Counter").onFirst().performClick()
        compose.onNodeWithText("Send").performClick()
        compose.onNodeWithText("Enter a valid counter amount in ₹.").assertExists()
        // The comma in "11,000" is accepted and parsed as 11000. The other bid's counterFare stays
        // 0.
        compose.onNodeWithTag("counter_field").performTextInput("11,000")
        compose.onNodeWithText("Send").performClick()
        h.until("the counter") { bid("Sahyadri Freight").counterFare == 11_000L }
        assertEquals("COUNTERED", bid("Sahyadri Freight").status)
        assertEquals(0L, bid("Apex Roadways").counterFare)

        // The broadcast must set every bid's counter to 10,500, and the message must count both
        // carriers.
        compose.onNodeWithTag("bulk_counter_field").performTextInput("10500")
        compose.onNodeWithText("Broadcast").performClick()
        h.until("the broadcast") { h.data(h.vm.bidsState).all { it.counterFare == 10_500L } }
        assertTrue("Broadcasted ₹10,500 to 2 carrier(s)." in h.messages)
    }

    /**
     * Stores the SHIPPER_ADDON fee mode in systemConfig/global and waits for the view model to see
     * it, so the accept button shows the fee added. Accepting the ₹12,500 bid must put the trip
     * IN_TRANSIT with that carrier assigned, debit the wallet by 12,750, mark the bid ACCEPTED and
     * switch to the live tracking tab.
     */
    @Test fun acceptingABidLocksTheEscrowAndAssignsTheCarrier() {
        show()
        runBlocking { h.db.collection("systemConfig").document("global").set(SystemConfig(platformFeeMode = "SHIPPER_ADDON")).await() }
        h.until("the fee mode") { h.vm.systemConfigState.value.platformFeeMode == "SHIPPER_ADDON" }
        val wallet = h.profile().walletBalance
        // ₹12,500 plus the shipper's 2% fee of ₹250.
        compose.onNodeWithText("Accept · ₹12,750 escrow").performClick()
        h.until("the assigned trip") { h.data(h.vm.tripsState).single { it.id == second.id }.status == "IN_TRANSIT" }
        assertEquals("Apex Roadways", h.data(h.vm.tripsState).single { it.id == second.id }.carrierName)
        h.until("the escrow debit") { h.profile().walletBalance == wallet - 12_750L }
        assertEquals("ACCEPTED", bid("Apex Roadways").status)
        assertEquals(MainTab.LIVE_TRACK, h.vm.selectedTab.value)
    }
}
