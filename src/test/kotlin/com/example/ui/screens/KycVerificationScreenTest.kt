/*
 * Tests the KYC verification sub-screen for a fleet owner: field checks that gate the submit
 * button, filing and resubmitting a dossier while Aadhaar stays masked, and sharing a reviewed
 * status to WhatsApp through a view intent. kyc() builds a harness, tracks it for teardown, and
 * renders the screen from the profile, role, admin flag, own KYC record and submitting flag. It
 * forwards submissions and WhatsApp dispatches to the view model. Tests fill fields with type(),
 * then check stored state through ownKycState and the profile. The sent intent is checked through
 * Robolectric's shadow of the application.
 */
package com.example.ui.screens

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.KycStatus
import com.example.data.PortalRole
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The KYC_VERIFICATION sub-screen on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class KycVerificationScreenTest {
    @get:Rule val compose = createComposeRule()
    private val opened = mutableListOf<VmHarness>()

    /**
     * Closes every harness that kyc() opened.
     */
    @After fun tearDown() = opened.forEach { it.close() }

    /** A signed-in fleet owner with the screen wired as the shell wires it. */
    private fun kyc(email: String): VmHarness {
        val h = VmHarness(email, PortalRole.FLEET_OWNER, "Apex Roadways").also { opened += it }
        compose.setContent {
            TruckwalaTheme {
                val profile by h.vm.profileState.collectAsState()
                val role by h.vm.effectiveRole.collectAsState()
                val isAdmin by h.vm.isAdmin.collectAsState()
                val record by h.vm.ownKycState.collectAsState()
                val submitting by h.vm.isSubmittingKyc.collectAsState()
                KycVerificationScreen(
                    activeRole = role,
                    isAdmin = isAdmin,
                    profile = (profile as? UiState.Success)?.data,
                    ownKycRecord = (record as? UiState.Success)?.data,
                    isSubmitting = submitting,
                    onSubmitKyc = { r, name, biz, pan, aadhaar, hash, gstin, dl, dlExp, rc, ifsc, upi, addr, phone, d1, d2, selfie ->
                        h.vm.submitKycVerification(r, name, biz, pan, aadhaar, hash, gstin, dl, dlExp, rc, ifsc, upi, addr, phone, d1, d2, selfie)
                    },
                    onSendAlertWhatsApp = { phone, type, code, preview, attach, channel ->
                        h.vm.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                    },
                    onBackToTabs = { h.vm.closeSubScreen() },
                    onOpenWhatsAppAlerts = { h.vm.openSubScreen(SubScreen.WHATSAPP_ALERTS) },
                    onOpenSubScreen = h.vm::openSubScreen,
                )
            }
        }
        return h
    }

    private fun type(tag: String, text: String) {
        // Clears the field first, because performTextInput appends.
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun fillDossier() {
        type("kyc_legal_name", "Apex Roadways Pvt Ltd")
        type("kyc_pan", "ABCDE1234F")
        // Typed with spaces; the preview below shows the masked form, which keeps only the last
        // four digits.
        type("kyc_aadhaar", "2345 6789 0123")
        type("kyc_gstin", "27ABCDE1234F1Z5")
        type("kyc_rc", "MH12AB1234")
        type("kyc_ifsc", "HDFC0001234")
        type("kyc_upi", "apex@okaxis")
        type("kyc_address", "Plot 4, Ambad MIDC, Nashik")
        type("kyc_phone", "9876543210")
        type("kyc_doc_primary", "pan_card.pdf")
        type("kyc_doc_secondary", "gst_certificate.pdf")
        type("kyc_doc_selfie", "selfie.jpg")
    }

    @Test fun submitRefusesAnInvalidFieldThenFilesTheDossierAndKeepsTheStoredAadhaar() {
        val h = kyc("apex.kyc@mail.test")
        // A new account starts with this status label.
        compose.onNodeWithTag("kyc_status").assertTextEquals("Not Submitted")
        fillDossier()
        compose.onNodeWithText("Stored as XXXX-XXXX-0123").assertExists()
        compose.onNodeWithText("GSTIN carries the PAN").assertExists()
        // Live checks shown before submitting: the masked Aadhaar preview, the GSTIN containing
        // the PAN, and the risk score for this dossier.
        compose.onNodeWithText("Risk score 10/100").assertExists()

        // A nine-character PAN breaks the PAN pattern; that also fails the GSTIN check and
        // disables submit.
        type("kyc_pan", "ABCDE1234")
        compose.onNodeWithText("PAN is 5 letters, 4 digits, 1 letter").assertExists()
        compose.onNodeWithText("GSTIN does not carry the PAN").assertExists()
        compose.onNodeWithText("Submit KYC").assertIsNotEnabled()

        // Lower case is accepted, and the stored PAN is upper-cased.
        type("kyc_pan", "abcde1234f")
        compose.onNodeWithText("Submit KYC").assertIsEnabled().performClick()
        h.until("the dossier") { h.data(h.vm.ownKycState) != null }
        val record = h.data(h.vm.ownKycState)!!
        assertEquals("ABCDE1234F", record.panNumber)
        // The record keeps only the masked Aadhaar, with a hash stored alongside.
        assertEquals("XXXX-XXXX-0123", record.aadhaarMasked)
        assertEquals("MH12AB1234", record.vehicleRcNumber)
        assertEquals(KycStatus.PENDING_REVIEW.apiValue, record.status)
        assertEquals("ALL_CHECKS_PASSED", record.riskFlags)
        // The profile's status changes apart from the record, so the test waits for it before
        // checking the label.
        h.until("the profile status") { h.profile().kycStatus == KycStatus.PENDING_REVIEW.apiValue }
        compose.waitForIdle()
        compose.onNodeWithTag("kyc_status").assertTextEquals("Under Review")

        // The form comes back from the record with Aadhaar masked; resubmitting keeps its hash.
        compose.onNodeWithTag("kyc_aadhaar").assert(hasText("XXXX-XXXX-0123"))
        // Only the address changes; the Aadhaar field still holds the masked value.
        type("kyc_address", "Plot 9, Ambad MIDC, Nashik")
        compose.onNodeWithText("Resubmit KYC").performClick()
        h.until("the resubmission") { h.data(h.vm.ownKycState)?.registeredAddress == "Plot 9, Ambad MIDC, Nashik" }
        // The hash is unchanged, so the masked text in the field is not hashed as a new number.
        assertEquals(record.aadhaarHash, h.data(h.vm.ownKycState)!!.aadhaarHash)
        // Both submissions post a message with the same prefix, so two are counted.
        assertEquals(2, h.messages.count { it.startsWith("KYC submitted for Fraud-Safety Review") })
    }

    @Test fun reviewedStatusAndNotesGoToWhatsApp() {
        val h = kyc("apex.kycwa@mail.test")
        // Submitted straight through the view model, with the optional fields left blank.
        h.vm.submitKycVerification(
            PortalRole.FLEET_OWNER, "Apex Roadways Pvt Ltd", "", "ABCDE1234F", "234567890123", "", "", "", "",
            "MH12AB1234", "HDFC0001234", "", "", "9876543210", "pan_card.pdf", "", "",
        )
        h.until("the dossier") { h.data(h.vm.ownKycState) != null }
        // The admin's decision, as the console writes it.
        runBlocking {
            // The record is keyed by the user's uid, so ownKycState picks up this review.
            h.db.collection("kycVerifications").document(h.uid)
                .update(mapOf("status" to KycStatus.VERIFIED.apiValue, "reviewNotes" to "Documents match the PAN")).await()
        }
        // The profile carries the verified status and the WhatsApp number used to build the link.
        h.setProfile("kycStatus" to KycStatus.VERIFIED.apiValue, "whatsappPhone" to "9812345678")
        h.until("the review") { h.data(h.vm.ownKycState)?.status == KycStatus.VERIFIED.apiValue }
        compose.waitForIdle()
        compose.onNodeWithTag("kyc_status").assertTextEquals("KYC Verified")
        compose.onNodeWithText("Reviewer: Documents match the PAN").assertExists()

        // Registers the WhatsApp package, and the intent below is checked for that package.
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        compose.onNodeWithText("Send Status to WhatsApp").performClick()
        // Robolectric records started activities, so this reads the one the click sent.
        val sent = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        val text = sent.data!!.getQueryParameter("text")!!
        assertTrue(text, "Status: *KYC VERIFIED*" in text && "Compliance Note: Documents match the PAN" in text)
        // The 10-digit number gains a 91 prefix in the link, while the log keeps it as entered.
        assertEquals("919812345678", sent.data!!.getQueryParameter("phone"))
        h.until("the alert log") { h.data(h.vm.whatsappAlertsState).isNotEmpty() }
        val logged = h.data(h.vm.whatsappAlertsState).single()
        assertEquals("KYC_SECURITY", logged.alertType)
        assertEquals("9812345678", logged.recipientPhone)
        // The logged preview equals the link's text exactly.
        assertEquals(text, logged.messagePreview)
    }
}
