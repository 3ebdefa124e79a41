/*
 * Exercises the load board as a fleet owner sees it, with shipper and carrier harnesses whose
 * actions show up in each other's flows, such as a carrier's bid reaching the shipper's bids.
 * carrier builds a fleet-owner harness and sets the compose content once, wiring every callback to
 * the view model as the shell does. Tests then type into tagged fields, click, and wait on
 * view-model flows or messages through until. The 9000dp-tall qualifier keeps the board's cards
 * and buttons reachable without scrolling. Opened harnesses are closed after each test.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.PortalRole
import com.example.data.defaultVehicleOptions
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

/** The LOAD_BOARD tab on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class LoadBoardScreenTest {
    /**
     * setContent may be called only once per compose rule, so a test can call carrier at most
     * once.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * Every harness created, shipper or carrier, is added here for tearDown to close.
     */
    private val opened = mutableListOf<VmHarness>()

    @After fun tearDown() = opened.forEach { it.close() }

    /** A signed-in fleet owner with the tab wired as the shell wires it. */
    private fun carrier(email: String): VmHarness {
        // "Apex Roadways" is the company name that later appears as carrierName on the bid and on
        // the accepted trip.
        val h = VmHarness(email, PortalRole.FLEET_OWNER, "Apex Roadways").also { opened += it }
        compose.setContent {
            TruckwalaTheme {
                // Collected inside the composition so the board recomposes as the view model
                // updates; Success states unwrap to their data, and any other state becomes null
                // or an empty list.
                val profile by h.vm.profileState.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                val loads by h.vm.loadsState.collectAsState()
                val returns by h.vm.returnTrucksState.collectAsState()
                val trucks by h.vm.fleetVehiclesState.collectAsState()
                val drivers by h.vm.fleetDriversState.collectAsState()
                val submitting by h.vm.submittingLoadId.collectAsState()
                val processing by h.vm.isProcessingWalletTx.collectAsState()
                // Each callback forwards to the view model; the withdraw completion is empty, so
                // the test reads the KYC notice from the view model instead.
                LoadBoardScreen(
                    profile = (profile as? UiState.Success)?.data,
                    systemConfig = config,
                    loads = (loads as? UiState.Success)?.data.orEmpty(),
                    returnFleet = (returns as? UiState.Success)?.data.orEmpty(),
                    fleetVehicles = (trucks as? UiState.Success)?.data.orEmpty(),
                    fleetDrivers = (drivers as? UiState.Success)?.data.orEmpty(),
                    submittingLoadId = submitting,
                    isProcessingWallet = processing,
                    onOpenWalletScreen = { h.vm.openWalletScreen() },
                    onOpenKycScreen = { h.vm.openKycScreen() },
                    onRechargeWallet = { amount, vpa, app, ref -> h.vm.rechargeWalletViaUpi(amount, vpa, app, ref) },
                    onWithdrawWallet = { amount, vpa, save -> h.vm.withdrawWalletViaUpi(amount, vpa, save) {} },
                    onPitchLoad = { load, amount, instant, plate, driver -> h.vm.submitLoadAction(load, amount, instant, plate, driver) },
                    onPostReturnTruck = h.vm::postReturnTruck,
                )
            }
        }
        // The harness is returned after its content is set, so callers can drive the view model
        // behind the rendered board.
        return h
    }

    /**
     * Matches text only inside the card tagged load_<id>, so a label such as Place Bid that
     * appears on both load cards resolves to one node.
     */
    private fun inCard(loadId: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("load_$loadId")))

    /**
     * Clears before typing so the field holds exactly text, since performTextInput alone appends
     * to what is already there.
     */
    private fun type(tag: String, text: String) {
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    @Test fun bidAndInstantAcceptWithAChosenTruckAndDriver() {
        val s = VmHarness("shipper.board@mail.test").also { opened += it }
        // The two fares, 12_000 and 14_500, are what the cards later show, for example "Accept
        // ₹14,500".
        fun book(from: String, to: String, fare: Long) = s.vm.postLoadBooking(
            from, to, 150, 4, "Today • Immediate", "FMCG / Packaged Goods", defaultVehicleOptions[1], true, false, true, fare,
        )
        book("Pune, Hinjewadi", "Mumbai, JNPT", 12_000)
        // Each booking is awaited before the next, so both trips exist before the carrier's board
        // opens.
        s.until("the first trip") { s.data(s.vm.tripsState).size == 1 }
        book("Nashik, Ambad MIDC", "Surat, Sachin GIDC", 14_500)
        s.until("both trips") { s.data(s.vm.tripsState).size == 2 }
        val trips = s.data(s.vm.tripsState)
        // Trips are picked by origin prefix rather than by their position in the list.
        val pune = trips.first { it.origin.startsWith("Pune") }
        val nashik = trips.first { it.origin.startsWith("Nashik") }

        val c = carrier("apex.board@mail.test")
        c.vm.saveFleetVehicle(null, "MH15XY4321", "14ft Open / 4 Ton", 4.0, "2022", "AVAILABLE", true, true, "All India National Permit", "Dec 2026", "Mar 2027", "Nashik")
        c.vm.saveFleetDriver(null, "Ravi Kumar", "9876543210", "MH1520110012345", "Nov 2028", 6, "AVAILABLE", true, "Nashik")
        // All three counts must hold at once: the truck chip and both load cards must exist before
        // the clicks below.
        c.until("the fleet and the loads") {
            c.data(c.vm.fleetDriversState).size == 1 && c.data(c.vm.fleetVehiclesState).size == 1 && c.data(c.vm.loadsState).size == 2
        }
        // Assigning Ravi Kumar to the truck is what lets the instant accept below carry that
        // driver without choosing one.
        c.vm.assignDriverToVehicle(c.data(c.vm.fleetVehiclesState).single(), c.data(c.vm.fleetDriversState).single())
        c.until("the assignment") { c.data(c.vm.fleetVehiclesState).single().assignedDriverName == "Ravi Kumar" }
        compose.waitForIdle()

        // A bid under ₹500 is refused; a real one reaches the shipper's quotes.
        type("bid_${pune.id}", "200")
        // 200 is below the ₹500 minimum, so the view model posts the refusal message and no bid is
        // written.
        inCard(pune.id, "Place Bid").performClick()
        c.until("the minimum message") { "Enter a valid bid amount of at least ₹500." in c.messages }
        type("bid_${pune.id}", "11500")
        // 11500 passes the minimum; the shipper's bidsState then gets a bid with quotedFare 11,500
        // under the carrier's company name.
        inCard(pune.id, "Place Bid").performClick()
        s.until("the shipper's bid") { s.data(s.vm.bidsState).any { it.tripId == pune.id } }
        val bid = s.data(s.vm.bidsState).single { it.tripId == pune.id }
        assertEquals(11_500L, bid.quotedFare)
        assertEquals("Apex Roadways", bid.carrierName)
        // assertExists throws until the card recomposes with the bid label, so it is wrapped in
        // runCatching for waitUntil to poll.
        compose.waitUntil(5_000) { runCatching { inCard(pune.id, "BID ₹11,500").assertExists() }.isSuccess }

        // Instant accept on the chosen truck: its assigned driver comes with it.
        inCard(nashik.id, "MH15XY4321").performClick()
        // Accepting with MH15XY4321 selected must turn the shipper's trip IN_TRANSIT with carrier,
        // plate and the truck's assigned driver filled in.
        inCard(nashik.id, "Accept ₹14,500").performClick()
        s.until("the assigned trip") { s.data(s.vm.tripsState).first { it.id == nashik.id }.status == "IN_TRANSIT" }
        val accepted = s.data(s.vm.tripsState).first { it.id == nashik.id }
        assertEquals("Apex Roadways", accepted.carrierName)
        assertEquals("MH15XY4321", accepted.vehiclePlate)
        assertEquals("Ravi Kumar", accepted.driverName)
        // Only the start of the carrier's message is matched, so any text after the truck may
        // vary.
        assertTrue(c.messages.any { it.startsWith("Accepted Nashik → Surat at ₹14,500 · Truck MH15XY4321") })
    }

    @Test fun walletQuickActionsAndTheKycPrompt() {
        val c = carrier("apex.wallet@mail.test")
        // A new carrier has no KYC, so the board shows the Not Submitted badge and the Complete
        // KYC prompt.
        compose.onNodeWithText("KYC: Not Submitted").assertExists()
        compose.onNodeWithText("Complete KYC").performClick()
        // The quick actions only change subScreen; the content stays the load board, whose
        // Recharge form is used next.
        assertEquals(SubScreen.KYC_VERIFICATION, c.vm.subScreen.value)
        compose.onNodeWithText("Open Wallet").performClick()
        assertEquals(SubScreen.WALLET, c.vm.subScreen.value)

        compose.onNodeWithText("Recharge").performClick()
        type("wallet_amount", "2000")
        type("wallet_upi", "apex.fleet@okaxis")
        compose.onNodeWithText("PhonePe").performClick()
        type("wallet_reference", "UTR99001122")
        compose.onNodeWithText("Request Recharge").performClick()
        // The typed amount, UPI id, app chip and reference must come back on the single request as
        // 2,000, the same id, PhonePe and the same reference.
        c.until("the recharge request") { c.data(c.vm.userWalletRequestsState).isNotEmpty() }
        val request = c.data(c.vm.userWalletRequestsState).single()
        assertEquals(2_000L, request.amount)
        assertEquals("apex.fleet@okaxis", request.upiId)
        assertEquals("PhonePe", request.upiApp)
        assertEquals("UTR99001122", request.externalRef)

        // Withdrawals need KYC: the view model holds the notice the shell shows.
        compose.onNodeWithText("Withdraw").performClick()
        // An unverified carrier's 1,000 withdrawal raises the KYC notice instead of a request, so
        // the count stays at the one recharge.
        type("wallet_amount", "1000")
        compose.onNodeWithText("Request Withdrawal").performClick()
        c.until("the KYC notice") { c.vm.kycRestrictionNotice.value != null }
        assertEquals("KYC Required for UPI Withdrawals", c.vm.kycRestrictionNotice.value?.title)
        assertEquals(1, c.data(c.vm.userWalletRequestsState).size)
    }

    @Test fun returnTruckPostsWithRouteCheckKycLimitAndDuplicateCheck() {
        val c = carrier("apex.return@mail.test")
        compose.onNodeWithText("Post Return Truck").performClick()
        // Posting with every field empty must be refused with the route message.
        c.until("the route message") { "Enter the return route." in c.messages }

        type("return_origin", "Delhi")
        type("return_destination", "Jaipur")
        // The vehicle type is picked by its chip; 18000 typed as the rate is stored as
        // expectedRate 18,000 and shown as ₹18,000.
        compose.onNodeWithText("32ft Multi-Axle / 18 Ton").performClick()
        type("return_date", "Fri 14 Mar")
        type("return_rate", "18000")
        compose.onNodeWithText("Post Return Truck").performClick()
        c.until("the listing") { c.data(c.vm.returnTrucksState).size == 1 }
        val post = c.data(c.vm.returnTrucksState).single()
        assertEquals("32ft Multi-Axle / 18 Ton", post.vehicleType)
        assertEquals(18_000L, post.expectedRate)
        compose.onNodeWithText("Delhi → Jaipur").assertExists()
        compose.onNodeWithText("₹18,000").assertExists()

        // Without KYC one listing is the limit; with KYC the same truck again is a duplicate.
        compose.onNodeWithText("Post Return Truck").performClick()
        // A second post without KYC hits the one-listing limit notice.
        c.until("the KYC notice") { c.vm.kycRestrictionNotice.value?.title == "Return Truck Listing Limit Reached" }
        // With kycStatus set to VERIFIED, the same post passes the limit and reaches the duplicate
        // check for this route and truck.
        c.setProfile("kycStatus" to "VERIFIED")
        compose.onNodeWithText("Post Return Truck").performClick()
        c.until("the duplicate message") { "This return truck is already listed." in c.messages }
        // Neither refusal adds a listing.
        assertEquals(1, c.data(c.vm.returnTrucksState).size)
    }
}
