/*
 * Exercises TruckwalaRepository end to end against the Firestore database named in resources:
 * bookings, bids, escrow, POD payout, wallet requests, KYC, duplicate cleanup, live telemetry and
 * backend calls. Before each test the split fee policy is written to systemConfig/global, where
 * the repository reads it, and afterwards it is deleted, Auth is signed out and LocalBackendServer
 * is stopped. Each test makes fresh users with random id suffixes, so data left by other tests
 * cannot match. Expected money figures come from PlatformFeeCalculator with the same policy.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.host.LocalBackendServer
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per job the repository carries, through the real repository on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class TruckwalaRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The database id comes from resources, so tests hit the same named database as the app.
     */
    private val db = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
    private val repo = TruckwalaRepository(db, app)
    /**
     * first throws if no vehicle option has the id eicher_14ft.
     */
    private val truck = defaultVehicleOptions.first { it.id == "eicher_14ft" }
    /**
     * 2% split evenly: on 18,000 the fee is 360, 180 from each side.
     */
    private val splitPolicy = SystemConfig(platformFeePercent = 2.0, platformFeeMode = PlatformFeeMode.SPLIT_50_50.apiValue, tdsPercent = 1.0)

    /**
     * runBlocking with a 30 s cap; returning the block's value lets tests be written as expression
     * bodies.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(30_000) { block() } }

    @Before fun policy() = run { db.collection("systemConfig").document("global").set(splitPolicy).await(); Unit }

    @After fun cleanUp() = run {
        db.collection("systemConfig").document("global").delete().await()
        Firebase.auth.signOut()
        // The server is stopped after every test, including those that never started it.
        LocalBackendServer.stop()
    }

    private suspend fun newUser(tag: String, wallet: Long = 48_250): String {
        // For example "shipper-1a2b3c4d": eight UUID characters keep ids unique across runs.
        val id = "$tag-${UUID.randomUUID().toString().take(8)}"
        repo.ensureInitialWorkspace(id, tag, "$id@mail.example", PortalRole.SHIPPER, true).getOrThrow()
        // The balance is overwritten after the workspace is created, so tests control it exactly.
        db.collection("users").document(id).update("walletBalance", wallet).await()
        return id
    }

    /**
     * first() takes the profile's current snapshot from the flow.
     */
    private suspend fun wallet(uid: String) = repo.observeProfile(uid).first().walletBalance

    /**
     * Every call books the same load, which lets a test check that a repeat is refused.
     */
    private suspend fun book(shipper: String, fare: Long = 18_000) = repo.postLoadBooking(
        shipper, "Asha Traders", "Pune, Chakan MIDC", "Mumbai, JNPT Port", 150, 4, "Today • Immediate",
        "Steel Coils", truck, true, false, true, fare,
    )

    /**
     * single throws on zero or several matches, so it also checks the code is unique on the board.
     */
    private suspend fun boardLoad(viewer: String, code: String) = repo.observeLoads(viewer).first().single { it.tripCode == code }

    @Test fun bookingShowsInShipperTripsAndOnTheLoadBoard() = run {
        val shipper = newUser("shipper")
        val code = book(shipper).getOrThrow()
        // single: a fresh shipper must have exactly one trip, still BIDDING.
        val trip = repo.observeTrips(shipper).first().single()
        assertEquals(listOf(code, "BIDDING", 18_000L), listOf(trip.tripCode, trip.status, trip.totalFare))
        // Matching the calculator shows the stored payout used the policy written in @Before.
        assertEquals(PlatformFeeCalculator.calculate(18_000, splitPolicy).netCarrierPayout, trip.netCarrierPayout)

        // carrier-x is not a created user; any viewer id sees the open load.
        val load = boardLoad("carrier-x", code)
        // "Pune, Chakan MIDC" comes back split at the comma into city and hub.
        assertEquals(listOf("Pune", "Chakan MIDC", "Mumbai", 18_000L, shipper, trip.id),
            listOf(load.originCity, load.originHub, load.destinationCity, load.offerAmount, load.shipperId, load.tripId))
        assertTrue(load.marketplaceBacked)
        // The admin's trackable view of the booking keeps the trip's id, owner, fare and status.
        val asTrip = repo.observeMarketplaceLoads().first().single { it.tripCode == code }.toTripRecord()
        assertEquals(listOf(trip.id, shipper, 18_000L, "BIDDING"), listOf(asTrip.id, asTrip.userId, asTrip.totalFare, asTrip.status))
        // The same booking again is refused.
        assertTrue(book(shipper).isFailure)
    }

    @Test fun counterOfferAndAcceptedBidMoveFareAndEscrow() = run {
        val shipper = newUser("shipper", wallet = 60_000)
        val carrier = newUser("carrier")
        val code = book(shipper).getOrThrow()
        repo.submitLoadBoardBid(carrier, "Apex Roadways", boardLoad(carrier, code), 17_500, false, "mh12ab1234", "Ravi").getOrThrow()
        val bid = repo.observeBids(shipper).first().single()
        assertEquals(listOf(code, carrier, 17_500L, "OPEN"), listOf(bid.tripCode, bid.carrierId, bid.quotedFare, bid.status))
        // The bidding carrier sees its own amount on the load.
        assertEquals(17_500L, boardLoad(carrier, code).myBidAmount)

        repo.counterOfferBid(shipper, bid.id, 16_000).getOrThrow()
        val countered = repo.observeBids(shipper).first().single()
        assertEquals("COUNTERED" to 16_000L, countered.status to countered.counterFare)
        // A counter-offer moves no money.
        assertEquals(60_000L, wallet(shipper))

        // 2% of 16,000 is 320, 160 from the shipper, so escrow is 16,160 and the wallet drops to
        // 43,840.
        repo.acceptCarrierBid(shipper, countered, null).getOrThrow()
        val fees = PlatformFeeCalculator.calculate(16_000, splitPolicy)
        val trip = repo.observeTrips(shipper).first().single()
        assertEquals(listOf(16_000L, "IN_TRANSIT", "Apex Roadways", fees.shipperFeeAmount),
            listOf(trip.totalFare, trip.status, trip.carrierName, trip.shipperFeeAmount))
        assertEquals(60_000L - fees.shipperEscrowTotal, wallet(shipper))
        // The escrow is the shipper's only wallet transaction, recorded as a negative amount.
        assertEquals(-fees.shipperEscrowTotal, repo.observeWalletTransactions(shipper).first().single().amount)
        assertEquals("ACCEPTED", repo.observeBids(shipper).first().single().status)
        // The carrier's trip list holds the same trip id.
        assertEquals(trip.id, repo.observeTrips(carrier).first().single().id)
    }

    @Test fun podWithTheRightPinReleasesPayoutAndBooksTheFee() = run {
        val shipper = newUser("shipper")
        val carrier = newUser("carrier", wallet = 1_000)
        val code = book(shipper, fare = 20_000).getOrThrow()
        // A bid at the full fare with the flag after the amount true puts the trip in transit
        // without acceptCarrierBid.
        repo.submitLoadBoardBid(carrier, "Apex Roadways", boardLoad(carrier, code), 20_000, true, "MH12AB1234", "Ravi").getOrThrow()
        val trip = repo.observeTrips(carrier).first().single()
        assertEquals("IN_TRANSIT", trip.status)
        // The admin tracks the trip as built from its marketplace load, which holds no PIN.
        assertEquals("", db.collection("marketplaceLoads").document(trip.id).get().await().toObject(MarketplaceLoad::class.java)!!.toTripRecord().podPin)

        // Picks a PIN that differs from the trip's, whatever the trip's PIN is.
        val wrongPin = if (trip.podPin == "1111") "2222" else "1111"
        assertTrue(repo.submitPodAndReleaseEscrow(carrier, trip, wrongPin).isFailure)
        assertFalse(repo.observeTrips(shipper).first().single().escrowReleased)
        // A rejected PIN releases nothing and books no fee.
        assertTrue(repo.observePlatformFeeLedger(true).first().none { it.tripId == trip.id })

        val fees = repo.submitPodAndReleaseEscrow(carrier, trip, trip.podPin).getOrThrow()
        val settled = repo.observeTrips(shipper).first().single()
        assertEquals(listOf("DELIVERED", true, true), listOf(settled.status, settled.escrowReleased, settled.podSubmitted))
        assertTrue(repo.observeTrips(carrier).first().single().escrowReleased)
        val entry = repo.observePlatformFeeLedger(true).first().single { it.tripId == trip.id }
        assertEquals(listOf(carrier, 20_000L, fees.totalPlatformFee, fees.netCarrierPayout),
            listOf(entry.carrierId, entry.grossFare, entry.totalPlatformFee, entry.netCarrierPayout))
        // The carrier's wallet grows by exactly the net payout returned by the successful POD.
        assertEquals(1_000L + fees.netCarrierPayout, wallet(carrier))
        // A second POD on the settled trip is refused, so the payout cannot be paid twice.
        assertTrue(repo.submitPodAndReleaseEscrow(carrier, settled, trip.podPin).isFailure)
    }

    @Test fun walletRequestsChangeTheBalanceOnlyOnAdminApproval() = run {
        val user = newUser("fleet", wallet = 10_000)
        // The UPI id comes back in lower case.
        val recharge = repo.requestWalletRechargeViaUpi(user, "Fleet", "f@mail.example", PortalRole.FLEET_OWNER, 5_000, "Fleet.Pay@OKAXIS", "Google Pay", "UTR1").getOrThrow()
        assertEquals(listOf("PENDING", "fleet.pay@okaxis"), listOf(repo.observeUserWalletRequests(user).first().single().status, recharge.upiId))
        // A pending recharge leaves the balance untouched.
        assertEquals(10_000L, wallet(user))
        repo.adminReviewWalletRequest(recharge, approve = true, adminNotes = "UTR matched").getOrThrow()
        assertEquals(15_000L, wallet(user))
        // A request already reviewed cannot be reviewed again.
        assertTrue(repo.adminReviewWalletRequest(recharge, approve = true, adminNotes = "").isFailure)

        // 20,000 against a 15,000 balance, with the last flag false, is refused.
        assertTrue(repo.requestWalletWithdrawViaUpi(user, "Fleet", "", PortalRole.FLEET_OWNER, 20_000, "fleet@okaxis", false).isFailure)
        val withdrawal = repo.requestWalletWithdrawViaUpi(user, "Fleet", "", PortalRole.FLEET_OWNER, 4_000, "fleet@okaxis", true).getOrThrow()
        repo.adminReviewWalletRequest(withdrawal, approve = false, adminNotes = "").getOrThrow()
        assertEquals(15_000L, wallet(user))
        // The profile now holds the UPI id given with the withdrawal.
        assertEquals("fleet@okaxis", repo.observeProfile(user).first().upiId)
        // With true the list also returns reviewed requests; this user's come back approved then
        // rejected.
        val statuses = repo.observePendingWalletRequests(true).first().filter { it.userId == user }.map { it.status }
        assertEquals(listOf("APPROVED", "REJECTED"), statuses)
    }

    @Test fun kycSubmissionFlagsAGstinThatDoesNotCarryThePan() = run {
        val email = "kyc-${UUID.randomUUID().toString().take(8)}@mail.example"
        // createUserWithEmailAndPassword also signs the account in, and submitKycVerification
        // takes no user id.
        val uid = Firebase.auth.createUserWithEmailAndPassword(email, "Secret123").await().user!!.uid
        repo.ensureInitialWorkspace(uid, "Asha", email, PortalRole.SHIPPER, true).getOrThrow()
        suspend fun submit(aadhaar: String, hash: String, gstin: String) = repo.submitKycVerification(
            PortalRole.SHIPPER, "Asha Traders", "Asha Traders LLP", "abcde1234f", aadhaar, hash, gstin,
            "", "", "", "HDFC0001234", "asha@okaxis", "Pune", "9876543210", "pan.pdf", "gst.pdf", "selfie.jpg",
        ).getOrThrow()

        // A GSTIN carries the PAN in its 3rd–12th characters; PQRSX5678K is not ABCDE1234F, so
        // this one is flagged.
        val flagged = submit("2345 6789 0123", "", "27PQRSX5678K1Z5")
        assertFalse(flagged.gstinPanMatched)
        assertTrue(flagged.riskFlags.contains("GSTIN_PAN_MISMATCH"))
        assertEquals("XXXX-XXXX-0123", flagged.aadhaarMasked)
        // The hash is of the 12 digits with spaces removed; only the last four stay visible in the
        // mask.
        assertEquals(KycFraudValidator.sha256Hex("234567890123"), flagged.aadhaarHash)
        assertEquals(KycStatus.PENDING_REVIEW.apiValue, repo.observeProfile(uid).first().kycStatus)

        // The resubmission passes the earlier mask and hash instead of the raw number;
        // 27ABCDE1234F1Z5 carries the PAN.
        val fixed = submit(flagged.aadhaarMasked, flagged.aadhaarHash, "27ABCDE1234F1Z5")
        assertTrue(fixed.gstinPanMatched)
        assertFalse(fixed.riskFlags.contains("GSTIN_PAN_MISMATCH"))
        assertEquals(fixed.riskScore, repo.observeOwnKyc(uid).first()?.riskScore)
    }

    @Test fun duplicateScanRemovesADuplicatedBooking() = run {
        val shipper = newUser("shipper")
        book(shipper).getOrThrow()
        val original = repo.observeTrips(shipper).first().single()
        // A copy of the trip under a new document id, with the same trip code, makes the
        // duplicate.
        db.collection("users").document(shipper).collection("trips").document("trip_tw_dup").set(original.copy(id = "")).await()
        assertEquals(2, repo.observeTrips(shipper).first().size)

        // autoFix deletes one duplicate and logs its trip code, and the original trip id survives.
        val report = repo.diagnoseAndCleanUserDuplicates(shipper, autoFix = true).getOrThrow()
        assertEquals(1, report.duplicateTripsDeleted)
        assertTrue(report.deletedRecordsLog.single().contains(original.tripCode))
        assertEquals(original.id, repo.observeTrips(shipper).first().single().id)
    }

    @Test fun liveTelemetryWrittenForATripIsReadBackForIt() = run {
        val shipper = newUser("shipper")
        val code = book(shipper).getOrThrow()
        val trip = repo.observeTrips(shipper).first().single()
        // 42.0 is the speed read back below as speedKmh.
        val fix = DeviceGpsFix(18.52, 73.85, 42.0, 90.0, 8.0, "gps", 0L)
        repo.publishLiveGpsFix(trip, fix, "Chakan, Pune", "Ravi", "MH12AB1234", truck.title, "DRIVER_GPS", null).getOrThrow()

        // first { it != null } skips an empty first value until the written record arrives.
        val seen = repo.observeLiveVehicleTelemetry(trip.id).first { it != null }!!
        assertEquals(listOf(18.52, 73.85, 42.0), listOf(seen.latitude, seen.longitude, seen.speedKmh))
        assertEquals(listOf(code, "Chakan, Pune", true), listOf(seen.tripCode, seen.locationLabel, seen.trackingActive))
        // The admin's marketplace view of the booking reads the same record.
        val adminView = repo.observeMarketplaceLoads().first().single { it.tripCode == code }.toTripRecord()
        assertEquals("Ravi", repo.observeLiveVehicleTelemetry(adminView.id).first()?.driverName)

        repo.stopLiveGpsBroadcast(trip.id).getOrThrow()
        // Stopping keeps the record and clears trackingActive.
        assertFalse(repo.observeLiveVehicleTelemetry(trip.id).first()!!.trackingActive)
    }

    @Test fun backendRecordsAlertsAndSendsQueuedEmails() = run {
        // Started here for the backend calls; cleanUp stops it.
        LocalBackendServer.start()
        val sent = Msg91BackendClient.sendServerAlert(
            app, "98765 43210", "SMS", WhatsAppAlertType.BOOKING_DISPATCH, "#TW-12345", "Truck assigned",
            flowVariables = mapOf("var1" to "#TW-12345"),
        ).getOrThrow()
        val recorded = LocalBackendServer.sentAlerts.single { it.requestId == sent.requestId }
        // The number "98765 43210" is recorded as +919876543210, with the country code and no
        // space.
        assertEquals(listOf("SMS", "+919876543210", "#TW-12345"), listOf(recorded.channel, recorded.to, recorded.tripCode))

        val user = newUser("mailer")
        repo.queueAutoEmailForUserProfile(user, EmailNotificationType.BOOKING_DISPATCH, "Booking confirmed", "Truck booked", "#TW-1").getOrThrow()
        assertEquals("QUEUED", repo.observeEmailNotifications(user).first().single().deliveryStatus)
        // Dispatch sends the one queued email, which then reads SENT.
        assertEquals(1, repo.dispatchQueuedEmailsNow(user).getOrThrow().dispatched)
        assertEquals("SENT", repo.observeEmailNotifications(user).first().single().deliveryStatus)

        // The admin's cloud password reset: the account signs in with the new password only.
        val email = "reset-${UUID.randomUUID().toString().take(8)}@mail.example"
        val uid = Firebase.auth.createUserWithEmailAndPassword(email, "Old12345").await().user!!.uid
        // Signing out first means the sign-in below can succeed only with the password the backend
        // set.
        Firebase.auth.signOut()
        assertTrue(Msg91BackendClient.adminResetUserPassword(app, uid, "New12345").getOrThrow().contains(email))
        // An unknown uid makes the reset fail.
        assertTrue(Msg91BackendClient.adminResetUserPassword(app, "no-such-uid", "New12345").isFailure)
        assertEquals(uid, Firebase.auth.signInWithEmailAndPassword(email, "New12345").await().user?.uid)
    }
}
