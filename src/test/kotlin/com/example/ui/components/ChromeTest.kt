/*
 * Renders Compose UI pieces under Robolectric at fixed screen sizes and checks their interactions.
 * The nav rail and bottom bar must stay in sync on a shared selection. Each row of the account
 * sheet must call its own action. The storage cache cleaner must delete only the selected
 * categories of files. Callbacks are recorded into lists, and each test compares those lists with
 * the expected order.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.data.PortalRole
import com.example.data.UserProfile
import com.example.ui.MainTab
import com.example.ui.theme.TruckwalaTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h900dp")
class ChromeTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The rail and the bottom bar share one selected state. A click in either bar selects the same
     * tab in the other, and picked records each callback in order.
     */
    @Test fun bottomBarAndRailSelectTabs() {
        val tabs = listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK)
        val picked = mutableListOf<MainTab>()
        rule.setContent {
            TruckwalaTheme {
                var selected by remember { mutableStateOf(MainTab.BOOK_TRUCK) }
                androidx.compose.foundation.layout.Column {
                    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.height(300.dp)) {
                        TruckwalaNavRail(tabs, selected, openBidsCount = 2) { picked += it; selected = it }
                    }
                    TruckwalaBottomBar(tabs, selected, openBidsCount = 2, hasActiveIntransit = true) { picked += it; selected = it }
                }
            }
        }
        rule.onNodeWithTag("bottom_tab_LIVE_TRACK").performClick()
        rule.onNodeWithTag("rail_tab_LIVE_TRACK").assertIsSelected()
        rule.onNodeWithTag("rail_tab_BIDS_QUOTES").performClick()
        rule.onNodeWithTag("bottom_tab_BIDS_QUOTES").assertIsSelected()
        assertEquals(listOf(MainTab.LIVE_TRACK, MainTab.BIDS_QUOTES), picked)
    }

    /**
     * rec gives each action a callback that records its name. The list of calls then shows which
     * action ran and in what order.
     */
    @Test fun accountSheetRowsCallTheirActions() {
        val calls = mutableListOf<String>()
        fun rec(name: String): () -> Unit = { calls += name }
        rule.setContent {
            TruckwalaTheme {
                AccountProfileSheet(
                    UserProfile(displayName = "Asha Rao", whatsappUpdates = false), PortalRole.SHIPPER, true, "Fallback", "a@b.in",
                    null, false,
                    { calls += "whatsapp=$it" }, { calls += "email=$it" },
                    rec("emailInbox"), 3, rec("whatsappAlerts"), rec("kyc"), rec("wallet"), rec("reports"),
                    true, rec("analysis"), rec("diagnostic"), rec("cache"), rec("language"), rec("password"),
                    rec("tax"), rec("signOut"), rec("dismiss"), rec("admin"),
                )
            }
        }
        // Each pair maps a row's tag suffix to the name its action records. The rows are clicked
        // in this order, and the same order is expected in calls.
        val rows = listOf(
            "email" to "emailInbox", "whatsapp" to "whatsappAlerts", "kyc" to "kyc", "wallet" to "wallet",
            "reports" to "reports", "tax_invoice" to "tax", "admin" to "admin", "app_analysis" to "analysis",
            "diagnostic" to "diagnostic", "cache" to "cache", "language" to "language",
            "change_password" to "password", "sign_out" to "signOut",
        )
        // The profile has whatsappUpdates set to false, so toggling the switch reports true. This
        // is why calls starts with whatsapp=true and has no email entry, since the email switch is
        // never touched.
        rule.onNodeWithTag("account_whatsapp_switch").performScrollTo().performClick()
        // performScrollTo brings each row on screen first, because the sheet is taller than the
        // screen.
        rows.forEach { (tag, _) -> rule.onNodeWithTag("account_row_$tag").performScrollTo().performClick() }
        assertEquals(listOf("whatsapp=true") + rows.map { it.second }, calls)
    }

    // A phone-sized screen: the sheet scrolls to its button.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun cacheCleanerFreesTheFilesItMade() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Creates four 4096-byte files, one in each cache folder the cleaner groups them by.
        val made = listOf("image_cache/a.img", "reports/r.csv", "invoices/i.pdf", "misc/tmp.bin").map { path ->
            File(app.cacheDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        }
        val toasts = mutableListOf<String>()
        rule.setContent { TruckwalaTheme { StorageCacheCleanerSheet(onShowToast = { toasts += it }, onDismiss = {}) } }
        // The total appears once the sheet has finished measuring. assertExists throws until then,
        // and runCatching turns that into false.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("storage_cache_total").assertExists() }.isSuccess }
        rule.onNodeWithTag("cache_clean_other").performClick() // keep "other" this time
        rule.onNodeWithTag("storage_cache_clean_button").performScrollTo().performClick()
        rule.waitUntil(5_000) { toasts.isNotEmpty() }
        // Only the first three files are deleted, because misc was left unselected. Worked number:
        // 3 × 4096 = 12,288 bytes freed, which is why the toast text starts with "freed 12.".
        assertFalse(made[0].exists() || made[1].exists() || made[2].exists())
        assertTrue(made[3].exists())
        assertTrue(toasts.single(), toasts.single().startsWith("Cache cleaned: freed 12."))
        rule.onNodeWithTag("storage_cache_result").assertExists()
    }
}
