/*
 * Tests the proof-of-delivery screen for one carrier's trip. carrierWithTrip seeds a shipper and a
 * KYC-verified fleet owner through the repository, posts a booking, and has the carrier bid on it.
 * showPod composes TripPodScreen from a fresh view model once that trip shows up in tripsState.
 * Snackbar messages are collected into messages, and the tests compare the UI with the trip read
 * back from the repository. They cover a wrong then right POD PIN releasing escrow, the signature
 * pad's clear and redraw states, and a dock exception that requires text.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.ShowToast
import com.example.SubmitPodAction
import com.example.data.KycStatus
import com.example.data.PlatformFeeCalculator
import com.example.data.PortalRole
import com.example.data.TruckwalaRepository
import com.example.data.defaultVehicleOptions
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.formatInr
import com.example.ui.theme.TruckwalaTheme
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The POD screen on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class TripPodScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own repository and message list.
     * They share the one database id from resources.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val db = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
    private val repo = TruckwalaRepository(db, app)
    /**
     * Filled by the LaunchedEffect collector and read by the tests' waitUntil conditions.
     */
    private val messages = mutableListOf<String>()

    /** A booked trip that a KYC-verified carrier has taken by instant accept; returns (carrier, trip code). */
    private fun carrierWithTrip(): Pair<String, String> = runBlocking {
        // An eight-character random tag keeps both user ids, and their trips, separate from other
        // tests'.
        val tag = UUID.randomUUID().toString().take(8)
        val shipper = "shipper-$tag"
        val carrier = "carrier-$tag"
        // getOrThrow turns any repository failure into a test failure at the step that caused it.
        repo.ensureInitialWorkspace(shipper, "Asha Traders", "$shipper@mail.example", PortalRole.SHIPPER, true).getOrThrow()
        repo.ensureInitialWorkspace(carrier, "Apex Roadways", "$carrier@mail.example", PortalRole.FLEET_OWNER, true).getOrThrow()
        // Writes the verified status straight into the carrier's users document rather than
        // through a KYC flow.
        db.collection("users").document(carrier).update("kycStatus", KycStatus.VERIFIED.apiValue).await()
        val code = repo.postLoadBooking(
            shipper, "Asha Traders", "Pune, Chakan MIDC", "Mumbai, JNPT Port", 150, 4, "Today • Immediate",
            "Steel Coils", defaultVehicleOptions.first(), true, false, true, 20_000,
        ).getOrThrow()
        // Takes the first emission of the carrier's load board and picks the load with the code
        // just posted.
        val load = repo.observeLoads(carrier).first().single { it.tripCode == code }
        repo.submitLoadBoardBid(carrier, "Apex Roadways", load, 20_000, true, "MH12AB1234", "Ravi").getOrThrow()
        carrier to code
    }

    /** Sets the screen up the way the shell wires it, for the carrier's trip with this code. */
    private fun showPod(carrier: String, code: String): TruckwalaViewModel {
        val vm = TruckwalaViewModel(repo, carrier, "Apex Roadways", "$carrier@mail.example", PortalRole.FLEET_OWNER, true)
        rule.setContent {
            TruckwalaTheme {
                val trips by vm.tripsState.collectAsState()
                val config by vm.systemConfigState.collectAsState()
                // The payout sheet's visibility lives in the view model, so the tests can assert
                // it directly.
                val showSheet by vm.showPayoutSheet.collectAsState()
                // The shell keeps these subscribed; the view model's KYC gate reads them.
                vm.profileState.collectAsState()
                vm.ownKycState.collectAsState()
                // Keyed on Unit, so it starts once and collects for as long as this content stays
                // composed.
                LaunchedEffect(Unit) { vm.snackbarMessages.collect { messages += it } }
                val trip = (trips as? UiState.Success)?.data?.firstOrNull { it.tripCode == code }
                // The screen is composed only once tripsState holds this trip, so the button text
                // below also signals that the trip has loaded.
                if (trip != null) {
                    TripPodScreen(
                        trip = trip,
                        systemConfig = config,
                        showPayoutSheet = showSheet,
                        onDismissPayout = { vm.setShowPayoutSheet(false) },
                        onSubmitPod = SubmitPodAction(vm),
                        onShowTaxInvoice = { vm.openSubScreen(SubScreen.TAX_INVOICE) },
                        onShowWalletLedger = {
                            vm.setShowPayoutSheet(false)
                            vm.openWalletScreen()
                        },
                        onBackToTabs = { vm.closeSubScreen() },
                        onSelectTab = vm::selectTab,
                        onShowMessage = ShowToast(vm),
                    )
                }
            }
        }
        // Returns only after the submit button exists, so callers can fill the PIN straight away.
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("Verify PIN & Release Escrow") > 0 }
        return vm
    }

    private fun podPin(carrier: String, code: String) = runBlocking {
        // The expected PIN is read from the stored trip rather than from the UI.
        repo.observeTrips(carrier).first().single { it.tripCode == code }.podPin
    }

    @Test fun wrongPinIsRefusedAndTheRightPinPaysOutWithTheFeeBreakdown() {
        val (carrier, code) = carrierWithTrip()
        val vm = showPod(carrier, code)
        val pin = podPin(carrier, code)
        val pinField = rule.onNodeWithTag("pod_pin_field")

        // Picks a PIN certain to differ from the real one: 2222 if the real PIN is 1111, else
        // 1111.
        pinField.performTextInput(if (pin == "1111") "2222" else "1111")
        click("Verify PIN & Release Escrow")
        rule.waitUntil(10_000) { messages.any { it.startsWith("Incorrect POD PIN") } }
        assertFalse(vm.showPayoutSheet.value)
        // single() works because the fresh carrier owns only this one trip.
        assertFalse(runBlocking { repo.observeTrips(carrier).first().single().escrowReleased })

        // Clears the wrong digits so the right PIN is not appended to them.
        pinField.performTextClearance()
        pinField.performTextInput(pin)
        click("Verify PIN & Release Escrow")
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("Escrow Released · $code") > 0 }
        val settled = runBlocking { repo.observeTrips(carrier).first().single() }
        assertTrue(settled.escrowReleased)
        assertEquals("DELIVERED", settled.status)
        // The sheet shows the stored settlement of the trip.
        val fees = PlatformFeeCalculator.resolveForTrip(settled, vm.systemConfigState.value)
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("₹${formatInr(fees.netCarrierPayout)}") > 0 }
        // The TDS deduction is shown with a minus sign before the rupee sign.
        rule.onNodeWithText("−₹${formatInr(fees.tdsAmount)}").assertExists()
        // The wallet callback hides the payout sheet before opening WALLET, so both checks below
        // hold.
        click("Open Wallet & Withdraw via UPI")
        rule.waitForIdle()
        assertEquals(SubScreen.WALLET, vm.subScreen.value)
        assertFalse(vm.showPayoutSheet.value)
    }

    @Test fun signatureCanBeClearedRedrawnAndResigned() {
        val (carrier, code) = carrierWithTrip()
        showPod(carrier, code)
        rule.onNodeWithTag("pod_pin_field").performTextInput("1234")
        val submit = rule.onNodeWithText("Verify PIN & Release Escrow")
        // Any PIN text enables submit here without drawing, so the pad already starts with a
        // captured signature.
        submit.assertIsEnabled()

        // Cleared, the pad holds no signature and the POD can't be sent.
        click("Clear")
        rule.onNodeWithText("Sign inside the box to confirm delivery").assertExists()
        submit.assertIsNotEnabled()

        rule.onNodeWithTag("pod_signature_pad").performScrollTo().performTouchInput {
            // One swipe from near the pad's corner to its centre over 200 ms counts as a single
            // stroke.
            swipe(Offset(20f, 20f), Offset(centerX, centerY), 200)
        }
        rule.onNodeWithText("Signed on device · 1 stroke(s)").assertExists()
        submit.assertIsEnabled()

        // Re-sign brings back the captured-at-dock signature label.
        click("Re-sign")
        rule.onNodeWithText("Consignee e-signature captured at dock").assertExists()
    }

    @Test fun dockExceptionNeedsADescription() {
        val (carrier, code) = carrierWithTrip()
        showPod(carrier, code)
        click("Raise Dock Exception")
        val submit = rule.onNodeWithText("Submit Exception")
        // Submit stays disabled while the description is empty.
        submit.assertIsNotEnabled()
        rule.onNodeWithTag("pod_exception_field").performTextInput("2 cartons short")
        submit.performClick()
        // The confirmation message carries the trip code and the exact text typed.
        rule.waitUntil(5_000) { messages.any { it == "Dock exception raised for $code: 2 cartons short" } }
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Counts matches without asserting, so waitUntil can poll before a node exists without
     * throwing.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
