/*
 * Tests the email notifications screen against the view model: saving settings, a test mail queued
 * and then flushed through the local backend, read marking, and a long flow where bookings, bids,
 * KYC and wallet reviews each add a mail to the log. show() collects the profile, the email logs
 * and the saving flag, and passes action objects built on the view model as the callbacks. One
 * test can open several harnesses, one per user, and a carrier or admin harness sees records the
 * shipper wrote. opened tracks every harness so tearDown can close them all. shown() waits up to
 * 10 seconds for text to appear, while count() reads the matches present right now.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.FlushQueuedAutoEmailsAction
import com.example.MarkAllEmailNotificationsReadAction
import com.example.MarkEmailNotificationReadAction
import com.example.SendTestAutoEmailAction
import com.example.data.KycStatus
import com.example.data.PortalRole
import com.example.data.defaultVehicleOptions
import com.example.host.LocalBackendServer
import com.example.ui.UiState
import com.example.ui.VmHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The email notifications screen on the real view model, repository and Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h6000dp")
class EmailNotificationsScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Holds every harness that user() builds, closed in tearDown.
     */
    private val opened = mutableListOf<VmHarness>()

    private fun user(email: String, role: PortalRole = PortalRole.SHIPPER, name: String = "Asha Rao") =
        VmHarness(email, role, name).also { opened += it }

    @After fun tearDown() {
        opened.forEach { it.close() }
        // Runs after every test, though only one test starts the backend.
        LocalBackendServer.stop()
    }

    /** The screen as the shell shows it for this user. */
    private fun show(h: VmHarness) {
        compose.setContent {
            val profile by h.vm.profileState.collectAsState()
            val logs by h.vm.emailNotificationsState.collectAsState()
            val saving by h.vm.isSavingEmailPrefs.collectAsState()
            EmailNotificationsScreen(
                profile = (profile as? UiState.Success)?.data,
                fallbackMaskedEmail = "as***@mail.test",
                emailLogs = (logs as? UiState.Success)?.data.orEmpty(),
                isSaving = saving,
                onSaveSettings = { enabled, email, types -> h.vm.saveEmailNotificationSettings(enabled, email, types) },
                onBackToTabs = {},
                onSendTestEmail = SendTestAutoEmailAction(h.vm),
                onFlushQueuedEmails = FlushQueuedAutoEmailsAction(h.vm),
                onMarkRead = MarkEmailNotificationReadAction(h.vm),
                onMarkAllRead = MarkAllEmailNotificationsReadAction(h.vm)
            )
        }
        compose.waitForIdle()
    }

    /**
     * Fails the test if the text has not appeared after 10 seconds; matching is by substring
     * unless the caller turns it off.
     */
    private fun shown(text: String, substring: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Does not wait, so callers run it after shown() or waitForIdle.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun settingsRefuseAnInvalidAddressThenSave() {
        val s = user("asha.settings@mail.test")
        show(s)
        shown("Delivering to asha.settings@mail.test")
        // An address with no dot in its domain is refused: the hint appears and save is disabled.
        compose.onNodeWithTag("notification_email_input").performTextInput("alerts@asha")
        compose.onNodeWithText("Enter a valid email address (e.g. name@company.com)").assertExists()
        compose.onNodeWithTag("save_email_prefs_button").assertIsNotEnabled()

        compose.onNodeWithTag("notification_email_input").performTextInput(".in")
        shown("Delivering to alerts@asha.in")
        // Turns off one alert type and then pauses the master switch, so a single save carries
        // both changes.
        compose.onNodeWithTag("email_event_app_release").performClick()
        compose.onNodeWithTag("email_master_switch").performClick()
        compose.onNodeWithText("PAUSED").assertExists()
        compose.onNodeWithTag("save_email_prefs_button").performClick()
        s.until("the saved settings") { s.profile().notificationEmail == "alerts@asha.in" }
        assertFalse(s.profile().emailNotificationsEnabled)
        assertFalse("APP_RELEASE" in s.profile().emailAlertTypes)
        // Six types remain after APP_RELEASE is removed, so the starting set held seven.
        assertEquals(6, s.profile().emailAlertTypes.size)
        assertTrue("Auto email notification preferences saved." in s.messages)

        // A blank address falls back to the account email.
        compose.onNodeWithTag("notification_email_input").performTextClearance()
        shown("Delivering to asha.settings@mail.test")
        compose.onNodeWithTag("save_email_prefs_button").performClick()
        s.until("the cleared address") { s.profile().notificationEmail.isEmpty() }
    }

    @Test fun testMailIsQueuedThenSentByTheBackend() {
        val s = user("asha.test@mail.test")
        show(s)
        // The backend is not running yet, so the test mail stays QUEUED.
        compose.onNodeWithTag("send_test_email_button").performClick()
        shown("Truckwala Auto Email Test · Delivery Active")
        compose.onNodeWithText("QUEUED").assertExists()
        compose.onNodeWithText("asha.test@mail.test").assertExists()

        // Started only now, so the flush below has a backend to dispatch the queued mail through.
        LocalBackendServer.start()
        compose.onNodeWithText("Send 1 Queued Email(s) Now").performClick()
        shown("SENT", substring = false)
        // Once the mail is sent, nothing is queued, so the flush button is gone.
        assertEquals(0, count("Send 1 Queued Email(s) Now"))
        s.until("the dispatch message") { "Dispatched 1 queued email(s)." in s.messages }
    }

    @Test fun tappingACardMarksItReadAndMarkAllReadsTheRest() {
        val s = user("asha.read@mail.test")
        show(s)
        compose.onNodeWithTag("send_test_email_button").performClick()
        shown("1 UNREAD")
        compose.onNodeWithTag("send_test_email_button").performClick()
        shown("2 UNREAD")

        // The first log entry from the state; its id forms the card's test tag.
        val first = s.data(s.vm.emailNotificationsState).first()
        compose.onNodeWithTag("email_log_card_${first.id}").performClick()
        shown("1 UNREAD")
        // One card is still unread, so exactly one "Tap to mark as read" hint remains.
        assertEquals(1, count("Tap to mark as read"))

        compose.onNodeWithTag("mark_all_emails_read_button").performClick()
        // Exact match, so longer labels that merely contain the word are not counted.
        shown("ACTIVE", substring = false)
        assertEquals(0, count("Tap to mark as read"))
        assertTrue(s.data(s.vm.emailNotificationsState).all { it.read })
    }

    @Test fun quickToggleAndAutomaticMailsReachTheLog() {
        val s = user("asha.auto@mail.test")
        show(s)
        // Posts a booking straight through the view model with a fixed route and fare; only the
        // origin varies, so each trip can be found again.
        fun book(origin: String) = s.vm.postLoadBooking(
            origin, "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG Cartons",
            defaultVehicleOptions[1], true, false, true, 12_000,
        )

        // Paused from the account sheet: a booking sends no mail.
        s.vm.toggleEmailNotificationsQuick(false)
        shown("PAUSED", substring = false)
        book("Pune, Hinjewadi")
        s.until("the first trip") { s.data(s.vm.tripsState).size == 1 }
        compose.waitForIdle()
        // The trip exists, yet the log has no confirmation mail while mails are paused.
        assertEquals(0, count("Truckwala Booking Confirmed"))

        s.vm.toggleEmailNotificationsQuick(true)
        shown("ACTIVE", substring = false)
        book("Nashik, Ambad")
        shown("Truckwala Booking Confirmed")
        // Picked by origin, because two trips exist now.
        val trip = s.data(s.vm.tripsState).first { it.origin.startsWith("Nashik") }

        // A carrier bids from the load board and the shipper accepts.
        val carrier = user("fleet.auto@mail.test", PortalRole.FLEET_OWNER, "Apex Roadways")
        // The carrier's harness waits until the shipper's trip is on its load board, matched by
        // trip code.
        carrier.until("the load") { carrier.data(carrier.vm.loadsState).any { it.tripCode == trip.tripCode } }
        carrier.vm.submitLoadAction(carrier.data(carrier.vm.loadsState).first { it.tripCode == trip.tripCode }, 11_500, false, "MH12AB1234", "Ravi")
        // Signs the shipper in again before acting as the shipper, now that another harness has
        // been opened.
        s.signIn()
        s.until("the bid") { s.data(s.vm.bidsState).any { it.tripCode == trip.tripCode } }
        s.vm.acceptCarrierBid(s.data(s.vm.bidsState).first { it.tripCode == trip.tripCode }, trip)
        // Accepting the bid adds the assignment mail, which carries the trip code.
        shown("Carrier Assigned & Escrow Locked · ${trip.tripCode}")

        // KYC and a wallet recharge, both reviewed by the admin.
        s.vm.submitKycVerification(
            PortalRole.SHIPPER, "Asha Rao", "Rao Logistics", "ABCDE1234F", "234567890123", "", "", "", "", "",
            "HDFC0001234", "asha@okaxis", "Hinjewadi, Pune", "9876543210", "pan.pdf", "gst.pdf", "selfie.jpg",
        )
        // Both requests land in the admin queues that are checked below.
        s.vm.rechargeWalletViaUpi(5_000, "asha@okaxis", "Google Pay")
        s.until("the KYC dossier and the recharge request") {
            s.data(s.vm.ownKycState) != null && s.data(s.vm.userWalletRequestsState).size == 1
        }
        val admin = user("admin@mail.example", name = "Ops Admin")
        // The wait requires isAdmin, so this account must be recognised as an admin before it can
        // review.
        admin.until("the admin queues") {
            admin.vm.isAdmin.value && admin.data(admin.vm.adminKycQueueState).size == 1 &&
                admin.data(admin.vm.adminWalletRequestsState).size == 1
        }
        admin.vm.adminReviewKyc(admin.data(admin.vm.adminKycQueueState).single(), KycStatus.VERIFIED, "Documents match")
        // true approves the recharge; each review adds a mail to the shipper's log.
        admin.vm.adminReviewWalletRequest(admin.data(admin.vm.adminWalletRequestsState).single(), true, "UTR matched")
        shown("Truckwala KYC Status Updated · KYC Verified")
        shown("Wallet Recharge APPROVED")

        // With KYC verified, the POD releases the payout.
        s.signIn()
        // Waits until the shipper's own profile shows the admin's verification.
        s.until("the verified profile") { s.profile().kycStatus == KycStatus.VERIFIED.apiValue }
        // The trip is read again for its current state, while the POD PIN comes from the trip
        // captured earlier.
        s.vm.submitPodAndReleasePayout(s.data(s.vm.tripsState).first { it.id == trip.id }, trip.podPin)
        shown("POD Verified & Settlement Released · ${trip.tripCode}")
    }
}
