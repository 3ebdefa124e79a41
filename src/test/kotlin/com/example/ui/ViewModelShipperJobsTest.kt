/*
 * Covers the shipper's booking flow end to end through the view model: posting a load, a fleet
 * owner bidding on it from the load board, counter offers, accepting a bid, and the POD payout.
 * The two-sided tests share bookedAndBid, which returns a shipper harness and a carrier harness
 * after one bid has reached the shipper. KYC gates are checked by expecting a restriction notice
 * before the profile is marked verified.
 */
package com.example.ui

import com.example.data.PortalRole
import com.example.data.defaultVehicleOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Book a truck, load-board bids, counters, accepting a bid and the POD payout, through the view model. */
@RunWith(RobolectricTestRunner::class)
class ViewModelShipperJobsTest {
    private val opened = mutableListOf<VmHarness>()
    private fun user(email: String, role: PortalRole = PortalRole.SHIPPER, name: String = "Asha Rao") =
        VmHarness(email, role, name).also { opened += it }

    @After fun tearDown() = opened.forEach { it.close() }

    /**
     * Every booking uses the same route, load and vehicle option; only the fare varies. The fare
     * decides whether the KYC gate applies.
     */
    private fun book(s: VmHarness, fare: Long) = s.vm.postLoadBooking(
        "Pune, Hinjewadi", "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG Cartons",
        defaultVehicleOptions[1], true, false, true, fare,
    )

    /** The shipper books a load; the transporter bids on it from the load board. */
    private fun bookedAndBid(): Pair<VmHarness, VmHarness> {
        // Both users are fixed accounts, and each test starts from this single booking and single
        // bid.
        val shipper = user("shipper.bids@mail.test")
        book(shipper, 12_000)
        shipper.until("the booking") { shipper.data(shipper.vm.tripsState).size == 1 }
        val carrier = user("fleet.bids@mail.test", PortalRole.FLEET_OWNER, "Apex Roadways")
        carrier.until("the load on the board") { carrier.data(carrier.vm.loadsState).isNotEmpty() }
        // The carrier bids 11,500 on the first load on its board, offering a lower-case plate that
        // appears upper-cased in the confirmation message.
        carrier.vm.submitLoadAction(carrier.data(carrier.vm.loadsState).first(), 11_500, false, "mh12ab1234", "Ravi")
        shipper.until("the bid at the shipper") { shipper.data(shipper.vm.bidsState).size == 1 }
        return shipper to carrier
    }

    @Test fun bookingPostsTheTripAndHighFaresNeedKyc() {
        val s = user("shipper.book@mail.test")
        // A 30,000 fare is refused without KYC: a notice is shown and no trip is created. The
        // 12,000 booking below goes through.
        book(s, 30_000)
        s.settle()
        assertEquals("KYC Required for High-Value Bookings", s.vm.kycRestrictionNotice.value?.title)
        assertTrue(s.data(s.vm.tripsState).isEmpty())

        // The notice is dismissed first, so the assertNull below checks that a successful booking
        // does not raise a new notice.
        s.vm.dismissKycRestriction()
        book(s, 12_000)
        s.until("the trip") { s.data(s.vm.tripsState).size == 1 }
        val trip = s.data(s.vm.tripsState).single()
        assertNull(s.vm.kycRestrictionNotice.value)
        // A new booking starts in BIDDING, becomes the active trip and moves the user to the Bids
        // & Quotes tab.
        assertEquals("BIDDING", trip.status)
        assertEquals(trip.tripCode, s.vm.activeTripCode.value)
        assertEquals(MainTab.BIDS_QUOTES, s.vm.selectedTab.value)
        // The booking is also mirrored to the marketplace loads, matched here by tripCode.
        s.until("the marketplace mirror") { s.data(s.vm.marketplaceLoadsState).any { it.tripCode == trip.tripCode } }
        assertTrue(s.messages.any { it.startsWith("Load ${trip.tripCode} posted!") })
    }

    @Test fun loadBoardBidReachesTheShipper() {
        val (shipper, carrier) = bookedAndBid()
        val bid = shipper.data(shipper.vm.bidsState).single()
        assertEquals(11_500L, bid.quotedFare)
        assertEquals("Apex Roadways", bid.carrierName)
        // The carrier's own board shows its bid amount on the load.
        carrier.until("the bid on the carrier's board") { carrier.data(carrier.vm.loadsState).first().myBidAmount == 11_500L }
        assertTrue(carrier.messages.any { it.startsWith("Bid ₹11,500 · Truck MH12AB1234 submitted to Asha Rao") })
    }

    @Test fun counterAndBulkCounterReachTheBid() {
        val (shipper, _) = bookedAndBid()
        val bid = shipper.data(shipper.vm.bidsState).single()
        // A counter offer sets counterFare on the bid and changes its status to COUNTERED.
        shipper.vm.submitCounterOffer(bid.id, 11_000)
        shipper.until("the counter") { shipper.data(shipper.vm.bidsState).single().counterFare == 11_000L }
        assertEquals("COUNTERED", shipper.data(shipper.vm.bidsState).single().status)

        // The bulk counter sends the new fare to every listed bid and reports how many carriers it
        // reached: 1 here.
        shipper.vm.sendBulkCounterOffer(listOf(bid.id), 10_500)
        shipper.until("the bulk counter") { shipper.data(shipper.vm.bidsState).single().counterFare == 10_500L }
        assertTrue(shipper.messages.contains("Broadcasted ₹10,500 to 1 carrier(s)."))
        // An empty list sends nothing and only shows the no-open-bids message.
        shipper.vm.sendBulkCounterOffer(emptyList(), 10_000)
        shipper.settle()
        assertTrue(shipper.messages.contains("No open bids to broadcast counter offer."))
    }

    @Test fun acceptingABidAssignsTheCarrierAndLocksEscrow() {
        val (shipper, _) = bookedAndBid()
        val walletBefore = shipper.profile().walletBalance
        val trip = shipper.data(shipper.vm.tripsState).single()
        shipper.vm.acceptCarrierBid(shipper.data(shipper.vm.bidsState).single(), trip)
        // Accepting the bid assigns the carrier to the trip and moves the trip straight to
        // IN_TRANSIT.
        shipper.until("the assigned trip") { shipper.data(shipper.vm.tripsState).single().status == "IN_TRANSIT" }
        assertEquals("Apex Roadways", shipper.data(shipper.vm.tripsState).single().carrierName)
        shipper.until("the escrow debit") { shipper.profile().walletBalance < walletBefore }
        // The shipper's wallet drops by at least the quoted 11,500. The check allows a larger
        // debit than the quote.
        assertTrue(walletBefore - shipper.profile().walletBalance >= 11_500L)
        assertEquals(MainTab.LIVE_TRACK, shipper.vm.selectedTab.value)
        assertEquals("ACCEPTED", shipper.data(shipper.vm.bidsState).single().status)
    }

    @Test fun podNeedsKycThenReleasesThePayoutAndOpensTheSheet() {
        val s = user("shipper.pod@mail.test")
        book(s, 12_000)
        s.until("the trip") { s.data(s.vm.tripsState).size == 1 }
        val trip = s.data(s.vm.tripsState).single()
        // No KYC yet, so even the correct PIN is refused with a notice.
        s.vm.submitPodAndReleasePayout(trip, trip.podPin)
        s.settle()
        assertEquals("KYC Required for POD Payout Release", s.vm.kycRestrictionNotice.value?.title)

        s.setProfile("kycStatus" to "VERIFIED")
        // After KYC is set, the call with "0000" gets the Incorrect POD PIN message and the payout
        // sheet stays hidden.
        s.vm.submitPodAndReleasePayout(trip, "0000")
        s.until("the PIN refusal") { s.messages.any { it.startsWith("Incorrect POD PIN") } }
        assertFalse(s.vm.showPayoutSheet.value)

        val wallet = s.profile().walletBalance
        // The trip's own podPin succeeds: the trip becomes DELIVERED with escrow released, the
        // payout sheet opens and the wallet is credited.
        s.vm.submitPodAndReleasePayout(trip, trip.podPin)
        s.until("the payout sheet") { s.vm.showPayoutSheet.value }
        val delivered = s.data(s.vm.tripsState).single()
        assertEquals("DELIVERED", delivered.status)
        assertTrue(delivered.escrowReleased)
        s.until("the payout credit") { s.profile().walletBalance > wallet }
        assertTrue(s.messages.any { it.startsWith("POD verified!") })
    }
}
