/*
 * Drives MainActivity under Robolectric from the launcher flow through sign-up to every tab and
 * sub-screen of a role, reading only the Compose semantics tree. Each role test calls start, which
 * calls signUp and then, tab by tab and row by row, clicks through and returns with openAndGoBack.
 * The helpers exists, subtitleShown and tabTags query the tree without asserting, so they can
 * serve as waitUntil conditions. Auth is signed out before each test, but accounts outlive a test,
 * so signUp falls back to signing in when the address is taken.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.data.BOOTSTRAPPED_ADMIN_EMAIL
import com.example.data.PortalRole
import com.example.ui.MainTab
import com.example.ui.VmHarness
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: the launcher activity shows the splash, which gives way to the language picker over
 * sign-in; registering shows the portal with the tabs of the role; every tab opens, and every
 * sub-screen (account sheet rows, the bell's POD card, the admin's fleet screen) opens and goes
 * back to the tabs.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule sets no content of its own; it attaches to whatever Compose hierarchy the
     * activity launched by ActivityScenario shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Starting signed out makes finishing the splash open the language picker over sign-in, which
     * signUp expects.
     */
    @Before fun signedOut() = Firebase.auth.signOut()

    /**
     * The list order is the order the bottom bar must show, because start compares the whole tag
     * list.
     */
    @Test fun shipperGetsBookingBidsAndTracking() = start(
        PortalRole.SHIPPER, "shipper.start@mail.example",
        listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK)
    )

    // Wide screens get the navigation rail instead of the bottom bar.
    @Config(qualifiers = "w900dp-h700dp")
    @Test fun fleetOwnerGetsLoadBoardFleetBidsAndTrackingOnTheRail() = start(
        PortalRole.FLEET_OWNER, "fleet.start@mail.example",
        listOf(MainTab.LOAD_BOARD, MainTab.FLEET, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK),
        tabPrefix = "rail_tab_"
    )

    // The bootstrapped admin address signs up as a shipper and gets the admin console.
    @Test fun adminGetsEveryTabAndTheAnalysis() = start(
        PortalRole.SHIPPER, BOOTSTRAPPED_ADMIN_EMAIL,
        listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK, MainTab.LOAD_BOARD, MainTab.ADMIN),
        extraRows = listOf("account_row_app_analysis" to "APP ANALYSIS · PDF"),
        fleetSubScreen = true
    )

    // The console's "Preview as" gives the admin the fleet owner's tabs under the banner; Exit gives
    // back the admin's.
    @Test fun adminPreviewsTheFleetOwnersPortalAndExits() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val admin = listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK, MainTab.LOAD_BOARD, MainTab.ADMIN)
            // The admin address registers as a shipper, so the first tab to wait for is
            // BOOK_TRUCK.
            signUp(PortalRole.SHIPPER, BOOTSTRAPPED_ADMIN_EMAIL, "bottom_tab_BOOK_TRUCK")
            compose.onNodeWithTag("bottom_tab_ADMIN").performClick()
            // The console list is scrolled until the preview entry is reached before it is
            // clicked.
            compose.onNodeWithTag("admin_section_list").performScrollToNode(hasTestTag("admin_preview_FLEET_OWNER"))
            compose.onNodeWithTag("admin_preview_FLEET_OWNER").performClick()
            // The wait ends only when the banner shows and the bottom bar holds exactly the fleet
            // owner's four tabs in that order; otherwise it times out after 10 s and the test
            // fails.
            compose.waitUntil(10_000) {
                exists(hasTestTag("role_preview_banner")) &&
                    tabTags("bottom_tab_") == listOf(MainTab.LOAD_BOARD, MainTab.FLEET, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK).map { "bottom_tab_" + it.name }
            }
            compose.onNodeWithText("Exit Preview").performClick()
            // After Exit the banner must be gone and the admin's five tabs back in their original
            // order.
            compose.waitUntil(10_000) { !exists(hasTestTag("role_preview_banner")) && tabTags("bottom_tab_") == admin.map { "bottom_tab_" + it.name } }
        }
    }

    /**
     * tabPrefix picks bottom-bar or rail tags, extraRows are appended to subScreenRows, and
     * fleetSubScreen adds the admin console's fleet check.
     */
    private fun start(
        role: PortalRole,
        email: String,
        tabs: List<MainTab>,
        tabPrefix: String = "bottom_tab_",
        extraRows: List<Pair<String, String>> = emptyList(),
        fleetSubScreen: Boolean = false,
    ) {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first tab's tag is what signUp waits for to know the portal is showing.
            signUp(role, email, tabPrefix + tabs.first().name)
            compose.waitUntil(15_000) { subtitleShown(tabs.first().subtitle) }
            // The whole list is compared, so a missing, extra or reordered tab fails, not only a
            // missing one.
            assertEquals(tabs.map { tabPrefix + it.name }, tabTags(tabPrefix))

            tabs.forEach { tab ->
                compose.onNodeWithTag(tabPrefix + tab.name).performClick()
                compose.waitForIdle()
                compose.onNodeWithTag(tabPrefix + tab.name).assertIsSelected()
                // The message names the tab whose subtitle did not show after its click.
                assert(subtitleShown(tab.subtitle)) { "subtitle of ${tab.name}" }
            }
            // The loop ends on the last tab, so every sub-screen opened below must return to that
            // tab's subtitle.
            val home = tabs.last().subtitle
            (subScreenRows + extraRows).forEach { (row, subtitle) ->
                openAndGoBack(row, subtitle, home) {
                    // The account sheet is reopened for each row, because going back from a
                    // sub-screen leaves it closed.
                    compose.onNodeWithTag("top_bar_account_button").performClick()
                    compose.waitForIdle()
                    compose.onNodeWithTag(row).performScrollTo().performClick()
                }
            }
            // The bell's proof-of-delivery card opens the POD screen on the tracking tab.
            openAndGoBack("POD", MainTab.LIVE_TRACK.subtitle, MainTab.LIVE_TRACK.subtitle) {
                // The bell is found by its click action and "Notifications" description, since no
                // tag is used for it.
                compose.onNode(hasClickAction() and hasContentDescription("Notifications")).performClick()
                compose.waitForIdle()
                compose.onNodeWithTag("notifications_pod_button").performScrollTo().performClick()
                compose.onNodeWithTag("notifications_clear_button").performClick()
            }
            // The console's "Fleet & drivers" opens the admin's fleet sub-screen.
            if (fleetSubScreen) openAndGoBack("fleet", MainTab.FLEET.subtitle, MainTab.ADMIN.subtitle) {
                // Opened from the admin tab, the fleet sub-screen must show FLEET's subtitle and
                // return to ADMIN's.
                compose.onNodeWithTag("bottom_tab_ADMIN").performClick()
                compose.onNodeWithTag("admin_section_list").performScrollToNode(hasTestTag("admin_fleet_button"))
                compose.onNodeWithTag("admin_fleet_button").performClick()
            }
        }
    }

    // Passes the splash and the language picker, then registers, or signs in when another test made
    // the account, and waits for the tab [first].
    private fun signUp(role: PortalRole, email: String, first: String) {
        compose.waitForIdle()
        // The splash must be on the first idle frame and gone once the test clock moves 5 s ahead.
        compose.onNodeWithTag("truckwala_splash_screen").assertExists()
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        compose.onNodeWithTag("truckwala_splash_screen").assertDoesNotExist()
        // Finishing the splash signed out opens the language picker over sign-in.
        compose.onNodeWithTag("language_option_en").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("portal_auth_screen").assertExists()

        // The role chip's tag is built from the role's apiValue.
        compose.onNodeWithTag("auth_role_${role.apiValue}").performScrollTo().performClick()
        compose.onNodeWithText("Register").performScrollTo().performClick()
        type("auth_full_name", "Start ${role.label}")
        type("auth_identifier", email)
        type("auth_password", VmHarness.PASSWORD)
        // Both password fields get the same value so the confirmation matches.
        type("auth_confirm_password", VmHarness.PASSWORD)
        compose.onNodeWithTag("auth_submit").performScrollTo().performClick()

        // The suite shares one Auth stand-in: an account another test made signs in instead.
        compose.waitUntil(15_000) { exists(hasTestTag(first)) || exists(hasTestTag("auth_error")) }
        if (exists(hasTestTag("auth_error"))) {
            // Switching to Sign In resubmits the fields typed above, which the test expects to
            // remain filled.
            compose.onNodeWithText("Sign In").performScrollTo().performClick()
            compose.onNodeWithTag("auth_submit").performScrollTo().performClick()
        }
        // Both routes must end on the first tab within 15 s.
        compose.waitUntil(15_000) { exists(hasTestTag(first)) }
    }

    /**
     * open performs the clicks that reach a sub-screen; name is used only in the failure message.
     */
    private fun openAndGoBack(name: String, subtitle: String, home: String, open: () -> Unit) {
        open()
        // A sub-screen counts as open only when its subtitle is in the top bar and a back button
        // exists.
        compose.waitUntil(10_000) { subtitleShown(subtitle) && exists(backButton) }
        // onNode needs exactly one match, so a screen showing two clickable "Back" nodes fails
        // this click.
        compose.onNode(backButton).performClick()
        compose.waitUntil(10_000) { !exists(backButton) }
        // Either the given home subtitle or the admin tab's is accepted after going back.
        assert(subtitleShown(home) || subtitleShown(MainTab.ADMIN.subtitle)) { "back from $name" }
    }

    /**
     * Pairs of account-sheet row tag and the top-bar subtitle its sub-screen must show; the
     * tax-invoice row is expected to show LIVE TRACK.
     */
    private val subScreenRows = listOf(
        "account_row_email" to "AUTO EMAIL ALERTS",
        "account_row_whatsapp" to "WHATSAPP ALERTS",
        "account_row_kyc" to "KYC & FRAUD SAFETY",
        "account_row_wallet" to "WALLET & UPI",
        "account_row_reports" to "REPORTS & EXPORT",
        "account_row_tax_invoice" to "LIVE TRACK",
    )

    /**
     * Matches any clickable node whose description contains "back" in any case, for example "Back"
     * or "Go back".
     */
    private val backButton = hasClickAction() and hasContentDescription("Back", substring = true, ignoreCase = true)

    /**
     * Each field is scrolled into view before typing, so fields below the visible part of the form
     * get the text.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    /**
     * Returns false rather than throwing when nothing matches, which waitUntil conditions need.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * The text must be exactly a descendant of the top bar, so the same words elsewhere on screen
     * do not count.
     */
    private fun subtitleShown(text: String) = exists(hasTestTag("truckwala_top_bar") and hasAnyDescendant(hasText(text)))

    /**
     * Prefix "bottom_tab_" matches "bottom_tab_FLEET" but not "rail_tab_FLEET"; the tags come back
     * in the order the nodes are fetched.
     */
    private fun tabTags(prefix: String) = compose.onAllNodes(
        SemanticsMatcher("tab tag") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }
    ).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }
}
