/*
 * Tests registration, sign-in, password recovery and password change against Firebase Auth and
 * Firestore as configured for the Robolectric run. Each test starts signed out, renders
 * PortalAuthScreen or the change-password dialog in the app theme, fills tagged fields, clicks,
 * and then waits on Firebase.auth.currentUser or on visible text. The Firebase instances keep
 * their state from one step to the next, so the steps within a test depend on their order.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.data.PortalRole
import com.example.data.TruckwalaRepository
import com.example.data.registerUserWithPassword
import com.example.data.signInUserWithPassword
import com.example.ui.components.ChangePasswordDialog
import com.example.ui.theme.TruckwalaTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalAuthTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The application context supplies the Firestore database id when the recovery test builds its
     * own repository.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each role the screen reports through its role callback is appended, so a test can check
     * which roles were chosen and in what order.
     */
    private val roles = mutableListOf<PortalRole>()

    /**
     * Signs out before each test so no account from an earlier test stays signed in.
     */
    @Before fun signedOut() = Firebase.auth.signOut()

    /**
     * The role is held in composition state, starting from SHIPPER, so the screen recomposes with
     * each choice; the other callbacks do nothing.
     */
    private fun showScreen() = rule.setContent {
        TruckwalaTheme {
            var role by remember { mutableStateOf(PortalRole.SHIPPER) }
            PortalAuthScreen(role, true, { role = it; roles += it }, {}, {}, {})
        }
    }

    /**
     * Scrolls the field into view and clears it, then looks the node up again by tag to type, so
     * the field holds exactly text.
     */
    private fun field(tag: String, text: String) =
        rule.onNodeWithTag(tag).performScrollTo().performTextClearance().also { rule.onNodeWithTag(tag).performTextInput(text) }

    private fun click(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Polls for up to 5 seconds until any node contains text as a substring, so only part of a
     * message has to match.
     */
    private fun awaitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun registerThenSignInWithGoodBadAndEmptyPassword() {
        showScreen()
        click("auth_role_FLEET_OWNER")
        assertEquals(listOf(PortalRole.FLEET_OWNER), roles)
        rule.onNodeWithText("Register").performScrollTo().performClick()
        field("auth_full_name", "Asha Transport")
        // The identifier is typed in mixed case; the account's email must come back lower-cased.
        field("auth_identifier", "Dispatch@AshaTransport.in")
        field("auth_password", "Haul2024x")
        field("auth_confirm_password", "Haul2024x")
        click("auth_submit")
        rule.waitUntil(5_000) { Firebase.auth.currentUser != null }
        assertEquals("dispatch@ashatransport.in", Firebase.auth.currentUser!!.email)
        assertEquals("Asha Transport", Firebase.auth.currentUser!!.displayName)

        // The same account is reused: an empty password must be refused, a wrong one must leave
        // currentUser null, and the registered one signs in.
        Firebase.auth.signOut()
        rule.onNodeWithText("Sign In").performScrollTo().performClick()
        rule.onNodeWithTag("auth_password").performTextClearance()
        click("auth_submit")
        awaitText("Please enter your password")
        field("auth_password", "Wrong2024x")
        click("auth_submit")
        awaitText("Invalid Email/Mobile or password")
        assertNull(Firebase.auth.currentUser)
        field("auth_password", "Haul2024x")
        click("auth_submit")
        rule.waitUntil(5_000) { Firebase.auth.currentUser != null }
    }

    @Test fun googleSignInSignsTheStandInAccountIn() {
        showScreen()
        click("auth_google_button")
        rule.waitUntil(5_000) { Firebase.auth.currentUser != null }
        // The Google button must end with a signed-in user whose provider data includes
        // google.com.
        assertTrue(Firebase.auth.currentUser!!.providerData.any { it.providerId == "google.com" })
    }

    @Test fun forgotPasswordMailsAnEmailAccountAndFilesATicketForAMobileOne() {
        showScreen()
        // With an email identifier, forgot password must report that a reset link was sent.
        field("auth_identifier", "ops@truckwala.in")
        click("auth_forgot_password")
        awaitText("a password reset link has been sent")

        // After switching to Mobile, forgot password opens a recovery form that files a ticket
        // instead.
        rule.onNodeWithText("Mobile").performScrollTo().performClick()
        click("auth_forgot_password")
        // "98765 43210" is typed with a space and must be stored as +919876543210.
        field("password_recovery_mobile", "98765 43210")
        field("password_recovery_email", "ravi@example.in")
        field("password_recovery_name", "Ravi Kumar")
        field("password_recovery_reason", "Lost my phone")
        rule.onNodeWithTag("password_recovery_submit").performClick()
        // At least two nodes must show the ticket text; the ticket code is then read back from the
        // repository and must be on screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Recovery ticket", substring = true)).fetchSemanticsNodes().size >= 2 }

        val repository = TruckwalaRepository(FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id)), app)
        // first() takes the current list of pending requests, and single fails unless exactly one
        // ticket was filed.
        val filed = runBlocking { repository.observePendingPasswordRecoveryRequests(true).first() }.single()
        assertEquals("+919876543210", filed.mobileNumber)
        assertEquals("Ravi Kumar", filed.fullName)
        rule.onNodeWithText(filed.ticketCode).assertExists()
    }

    @Test fun changePasswordChecksTheCurrentOneAndSetsTheNewOne() {
        var changed: String? = null
        // Only the dialog is rendered; onPasswordChanged records the success message for the test
        // to check.
        rule.setContent { TruckwalaTheme { ChangePasswordDialog("+919812345678", onDismiss = {}, onPasswordChanged = { changed = it }) } }
        // The stand-in's tasks are already complete, so an unconfined scope runs these calls through at once.
        val now = CoroutineScope(Dispatchers.Unconfined)
        // Registers through the unconfined scope, so currentUser is already set on the next line;
        // the error callback fails the test.
        registerUserWithPassword("Meera Shah", "9812345678", true, "+91", "Route2024a", "Route2024a", now, {}, { fail(it) })
        assertNotNull(Firebase.auth.currentUser)
        // A wrong current password must show the incorrect message; afterwards only the current
        // field is corrected, and the new and confirm values are kept.
        field("change_password_current", "Wrong2024a")
        field("change_password_new", "Depot2025b")
        field("change_password_confirm", "Depot2025b")
        rule.onNodeWithTag("change_password_submit").performClick()
        awaitText("Current password is incorrect")
        field("change_password_current", "Route2024a")
        rule.onNodeWithTag("change_password_submit").performClick()
        rule.waitUntil(5_000) { changed != null }
        assertEquals("Password updated successfully for +919812345678.", changed)

        Firebase.auth.signOut()
        // Signing in with the new password shows that the change took effect.
        signInUserWithPassword("9812345678", true, "+91", "Depot2025b", now, {}, { fail(it) })
        assertNotNull(Firebase.auth.currentUser)
    }
}
