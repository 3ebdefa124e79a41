/*
 * Renders the app analysis sub-screen for an admin in an unusually tall activity and feeds it a
 * snapshot built from view model flows. The single test first folds a section, then follows the
 * generated PDF through open, download and share. It inspects the intents Robolectric records and
 * the file or MediaStore row behind each. Each harness it opens is tracked and closed afterwards,
 * and FileProvider's static cache is cleared before the test.
 */
package com.example.ui.screens

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.example.ShowToast
import com.example.data.AppAnalysisSnapshot
import com.example.data.KycStatus
import com.example.ui.MainTab
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.i18n.AppLanguage
import com.example.ui.theme.TruckwalaTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The APP_ANALYSIS sub-screen for an admin, its snapshot built from the real view model as the shell builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class AppAnalysisScreenTest {
    /**
     * An Android compose rule provides a real ComponentActivity, whose cacheDir, contentResolver
     * and Robolectric shadow the PDF checks need.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each harness a test opens is added here, so tearDown closes it even when the test fails
     * partway.
     */
    private val opened = mutableListOf<VmHarness>()

    /**
     * FileProvider keeps a static per-authority cache of path mappings built from a context's
     * directories. Clearing it through reflection makes this test's URIs resolve against the
     * current app's directories.
     */
    @Before fun clearFileProviderCache() {
        @Suppress("UNCHECKED_CAST")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun tearDown() = opened.forEach { it.close() }

    /**
     * Loading and error states become an empty list, so the counts below read zero instead of
     * throwing.
     */
    private fun <T> UiState<List<T>>.list() = (this as? UiState.Success)?.data.orEmpty()

    /**
     * Until the profile loads, the name and email fall back to the harness values, and the
     * balances fall back to fixed numbers. Trip counts come from the live trips list and fee
     * totals from the ledger, so the snapshot tracks view model changes. waitForIdle lets the
     * first frame compose before any tap.
     */
    private fun open(h: VmHarness) {
        compose.setContent {
            TruckwalaTheme {
                val profileState by h.vm.profileState.collectAsState()
                val role by h.vm.effectiveRole.collectAsState()
                val isAdmin by h.vm.isAdmin.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                val trips by h.vm.tripsState.collectAsState()
                val ledger by h.vm.platformFeeLedgerState.collectAsState()
                val profile = (profileState as? UiState.Success)?.data
                AppAnalysisScreen(
                    snapshot = AppAnalysisSnapshot(
                        userName = profile?.displayName?.takeIf { it.isNotBlank() } ?: h.name,
                        userEmail = profile?.email?.takeIf { it.isNotBlank() } ?: h.email,
                        effectiveRole = role,
                        isAdmin = isAdmin,
                        activeLanguage = AppLanguage.ENGLISH,
                        systemConfig = config,
                        totalTrips = trips.list().size,
                        inTransitTrips = trips.list().count { it.status == "IN_TRANSIT" },
                        deliveredTrips = trips.list().count { it.status == "DELIVERED" },
                        activeBids = 0, loadBoardCount = 0, returnTrucksCount = 0, fleetVehiclesCount = 0,
                        fleetDriversCount = 0, directoryUsersCount = 1, auditLogsCount = 0,
                        walletBalance = profile?.walletBalance ?: 48250L,
                        fastagBalance = profile?.fastagBalance ?: 4200L,
                        walletTransactionsCount = 0,
                        platformFeeLedgerCount = ledger.list().size,
                        totalPlatformFeesCollected = ledger.list().sumOf { it.totalPlatformFee },
                        whatsappAlertsCount = 0,
                        kycStatus = KycStatus.fromApi(profile?.kycStatus),
                        kycRiskScore = 0,
                    ),
                    onBackToTabs = { h.vm.closeSubScreen() },
                    onSelectTab = h.vm::selectTab,
                    onShowMessage = ShowToast(h.vm),
                )
            }
        }
        compose.waitForIdle()
    }

    /**
     * The URI's last segment is taken as the file name under cacheDir/reports. ISO-8859-1 maps
     * each byte to one character, so binary PDF bytes decode without loss and text operators can
     * be searched as strings.
     */
    private fun pdfText(uri: Uri) = File(compose.activity.cacheDir, "reports/${uri.lastPathSegment}").readText(Charsets.ISO_8859_1)

    @Test fun sectionsFoldAndThePdfOpensDownloadsAndShares() {
        val h = VmHarness("admin@mail.example", name = "Ops Admin").also { opened += it }
        h.until("admin access") { h.vm.isAdmin.value }
        open(h)
        // The shadow records each startActivity call, which is how the chooser intents are read
        // below.
        val activity = shadowOf(compose.activity)

        // A section expands on a tap and folds on the next.
        val title = compose.onNodeWithText("Platform Architecture, Adaptive UI & Localization")
        compose.onNodeWithText("Adaptive Responsive Shell").assertDoesNotExist()
        title.performClick()
        compose.onNodeWithText("Adaptive Responsive Shell").assertExists()
        title.performClick()
        compose.onNodeWithText("Adaptive Responsive Shell").assertDoesNotExist()

        // Open: a viewer chooser around ACTION_VIEW of the rendered PDF.
        compose.onNodeWithText("Open PDF").performClick()
        // The view intent arrives wrapped in a chooser as EXTRA_INTENT. nextStartedActivity
        // removes it, so the later peek sees only the share chooser.
        compose.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        @Suppress("DEPRECATION") val view = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        val viewed = pdfText(view.data!!)
        assertTrue(viewed.startsWith("%PDF"))
        // Finding the heading as a literal "(…) Tj" text operator requires the content stream to
        // be stored uncompressed.
        assertTrue("(1. EXECUTIVE PLATFORM SNAPSHOT & LIVE METRICS) Tj" in viewed)

        // Download: MediaStore Downloads/Truckwala, then read back through the resolver.
        compose.onNodeWithText("Download").performClick()
        // ShowToast routes the message into the harness's messages. Only the file-name prefix is
        // fixed, so the check matches on startsWith.
        h.until("the download") { h.messages.any { it.startsWith("Downloaded to Downloads/Truckwala/Truckwala_App_Features_Analysis_") } }
        val resolver = compose.activity.contentResolver
        // Takes the first Downloads row, which relies on this being the only download in the
        // test's fresh media provider.
        val id = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), null, null, null)!!
            .use { c -> c.moveToFirst(); c.getLong(0) }
        val downloaded = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id))!!
            .use { it.readBytes().toString(Charsets.ISO_8859_1) }
        assertTrue("(1. EXECUTIVE PLATFORM SNAPSHOT & LIVE METRICS) Tj" in downloaded)
        compose.onNodeWithText("Saved: Downloads/Truckwala/", substring = true).assertExists()

        // Share: the downloaded copy goes out through ACTION_SEND.
        compose.onNodeWithText("Share").performClick()
        compose.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        @Suppress("DEPRECATION") val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream URI is read with the same reports-directory lookup as the viewed file.
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue("(1. EXECUTIVE PLATFORM SNAPSHOT & LIVE METRICS) Tj" in pdfText(stream))

        // This tap goes through onSelectTab, and settle lets the view model apply it before the
        // tab is checked.
        compose.onNodeWithText("Bids & Quotes").performClick()
        h.settle()
        assertEquals(MainTab.BIDS_QUOTES, h.vm.selectedTab.value)
    }
}
