/*
 * Drives the WhatsApp alerts screen through Compose UI tests under Robolectric, wired to the
 * harness's view model so that clicks reach its state flows and the harness can read the profile,
 * messages and alert log back. Each test first calls show(), which books one trip and waits for it
 * before composing, because the screen is given that trip. Tests then type a phone number, click
 * tagged buttons or preview chips, and wait on toast messages, profile fields, the alert log or
 * the local backend server's sent alerts. tearDown closes the harness and stops the local backend
 * server after every test, even ones that never started it.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.ShowToast
import com.example.data.PortalRole
import com.example.data.TripRecord
import com.example.data.defaultVehicleOptions
import com.example.host.LocalBackendServer
import com.example.ui.SubScreen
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The WhatsApp alerts screen on the real view model, repository, Firestore stand-in and backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h6000dp")
class WhatsAppAlertsScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var h: VmHarness
    private lateinit var trip: TripRecord
    /**
     * Collects each sub-screen the screen asks to open, in click order, so a test can compare the
     * whole sequence at once.
     */
    private val opened = mutableListOf<SubScreen>()
    /**
     * Used with Robolectric shadows to install a package and to read the activity a click started.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Every test must call show() first, since h is lateinit and closing it unset would throw.
     */
    @After fun tearDown() {
        h.close()
        LocalBackendServer.stop()
    }

    /** A shipper with one booked trip, and the screen as the shell shows it for that trip. */
    private fun show() {
        h = VmHarness("asha.alerts@mail.test")
        h.vm.postLoadBooking(
            "Pune, Hinjewadi", "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG Cartons",
            defaultVehicleOptions[1], true, false, true, 12_000,
        )
        // The booking lands asynchronously, so this waits until the trips state holds exactly one
        // trip before reading it.
        h.until("the trip") { h.data(h.vm.tripsState).size == 1 }
        trip = h.data(h.vm.tripsState).single()
        // Profile, alert log and saving flag are collected so the screen recomposes as the view
        // model changes; systemConfig is read once as a value, so later changes to it don't
        // recompose.
        compose.setContent {
            val profile by h.vm.profileState.collectAsState()
            val logs by h.vm.whatsappAlertsState.collectAsState()
            val saving by h.vm.isSavingWhatsApp.collectAsState()
            // Profile is passed as null and the log as empty until their states reach Success.
            WhatsAppAlertsScreen(
                profile = (profile as? UiState.Success)?.data,
                role = PortalRole.SHIPPER,
                trip = trip,
                telemetry = null,
                kycStatusRecord = null,
                systemConfig = h.vm.systemConfigState.value,
                alertLogs = (logs as? UiState.Success)?.data.orEmpty(),
                isSaving = saving,
                onSaveSettings = { enabled, phone, types -> h.vm.saveWhatsAppSettings(enabled, phone, types) {} },
                onSendTestAlert = { phone, type, code, preview, attach, channel ->
                    h.vm.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                },
                onBackToTabs = {},
                onOpenSubScreen = { opened += it },
                onShowMessage = ShowToast(h.vm)
            )
        }
        // Lets the first composition settle before any test looks up nodes.
        compose.waitForIdle()
    }

    /**
     * Clears first so each call replaces the number instead of appending to the previous one.
     */
    private fun typePhone(phone: String) {
        compose.onNodeWithTag("whatsapp_phone_input").performTextClearance()
        compose.onNodeWithTag("whatsapp_phone_input").performTextInput(phone)
    }

    /** The preview chip (type labels also head the settings rows above it). */
    private fun chip(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    /**
     * Matches on substrings and fails the test if no node shows the text within 10 seconds.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun settingsRefuseABadNumberThenSave() {
        show()
        // Five digits is refused, so the profile's number stays empty.
        typePhone("98765")
        compose.onNodeWithTag("save_whatsapp_settings_button").performClick()
        h.until("the refusal") { "Enter a valid WhatsApp number." in h.messages }
        assertEquals("", h.profile().whatsappPhone)

        typePhone("9876543210")
        // Deselects the live GPS type, which the saved profile confirms by lacking LIVE_GPS and
        // holding five types.
        compose.onNodeWithTag("whatsapp_type_live_gps").performClick()
        compose.onNodeWithTag("save_whatsapp_settings_button").performClick()
        h.until("the saved settings") { h.profile().whatsappPhone == "9876543210" }
        assertTrue(h.profile().whatsappUpdates)
        assertFalse("LIVE_GPS" in h.profile().whatsappAlertTypes)
        assertEquals(5, h.profile().whatsappAlertTypes.size)

        // The switch shows PAUSED at once, but only the save sets whatsappUpdates to false in the
        // profile.
        compose.onNodeWithTag("whatsapp_master_switch").performClick()
        compose.onNodeWithText("PAUSED").assertExists()
        compose.onNodeWithTag("save_whatsapp_settings_button").performClick()
        h.until("the paused alerts") { !h.profile().whatsappUpdates }
    }

    @Test fun previewsGoOutThroughTheWhatsAppAppAndReachTheLog() {
        // Registers an app with package com.whatsapp in Robolectric's package manager, which the
        // intent sent later is addressed to.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        show()
        typePhone("9876543210")
        compose.onNodeWithTag("whatsapp_preview_text").assertExists()
        shown("*TRUCKWALA DISPATCH ALERT*")
        chip("POD & Wallet Settlement")
        shown("POD Handover Status: AWAITING HANDOVER")
        chip("GST Invoice & Form 16A")
        shown("*TRUCKWALA GST TAX INVOICE*")
        compose.onNodeWithText("Open Tax Invoice & Form 16A").performClick()
        chip("KYC & Fraud Safety")
        compose.onNodeWithText("No KYC dossier submitted yet.").assertExists()
        // With kycStatusRecord null the KYC preview has no dossier, and the send button stays
        // disabled.
        compose.onNodeWithTag("send_whatsapp_app_button").assertIsNotEnabled()
        compose.onNodeWithText("Open KYC Verification").performClick()
        // Both sub-screen buttons were clicked, tax invoice first, so the list holds them in that
        // order.
        assertEquals(listOf(SubScreen.TAX_INVOICE, SubScreen.KYC_VERIFICATION), opened)

        chip("Test Alert")
        shown("Registered WhatsApp: 9876543210")
        compose.onNodeWithTag("send_whatsapp_app_button").performClick()
        // Takes the intent the send click started, which is then checked for action, package and
        // URL.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        // The ten-digit number gains the 91 prefix, giving phone=919876543210 in the URL and
        // +919876543210 in the toast.
        assertTrue(sent.dataString!!.startsWith("https://api.whatsapp.com/send?phone=919876543210&text="))
        // The log entry is written asynchronously, so this waits for the log to hold one alert.
        h.until("the logged alert") { h.data(h.vm.whatsappAlertsState).size == 1 }
        shown("ALERT LOG (1)")
        shown("9876543210 · ${trip.tripCode} · WHATSAPP · TEXT")
        assertEquals("TEST_ALERT", h.data(h.vm.whatsappAlertsState).single().alertType)
        assertTrue("Opened WhatsApp alert to +919876543210" in h.messages)
    }

    @Test fun backendSendsTheDispatchAsWhatsAppTemplateAndFlowSms() {
        // The backend has to be running before the send buttons are clicked.
        LocalBackendServer.start()
        show()
        // Two digits is refused before any request goes to the backend.
        typePhone("12")
        compose.onNodeWithTag("send_msg91_whatsapp_button").performClick()
        h.until("the refusal") { "Enter a valid mobile number for the MSG91 alert." in h.messages }

        typePhone("9876543210")
        compose.onNodeWithTag("send_msg91_whatsapp_button").performClick()
        // Matched by prefix because the reference after it varies per request.
        h.until("the WhatsApp dispatch") { h.messages.any { it.startsWith("MSG91 WhatsApp API dispatched (Ref: msg91-req-") } }
        compose.onNodeWithTag("send_msg91_sms_button").performClick()
        h.until("the SMS dispatch") { h.messages.any { it.startsWith("MSG91 Flow SMS dispatched (Ref: msg91-req-") } }
        // The last two sent alerts are the WhatsApp one, then the SMS, in click order.
        val (whatsapp, sms) = LocalBackendServer.sentAlerts.takeLast(2)
        assertEquals(listOf("WHATSAPP", "+919876543210", "BOOKING_DISPATCH", trip.tripCode), listOf(whatsapp.channel, whatsapp.to, whatsapp.alertType, whatsapp.tripCode))
        assertEquals(listOf("SMS", "+919876543210", trip.tripCode), listOf(sms.channel, sms.to, sms.tripCode))
        assertTrue(sms.text.startsWith("*TRUCKWALA DISPATCH ALERT*"))
    }
}
