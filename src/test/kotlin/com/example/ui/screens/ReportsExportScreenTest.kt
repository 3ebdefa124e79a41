/*
 * Runs the reports export screen end to end under Robolectric. Each test seeds data through a
 * VmHarness view model, then composes ReportsExportScreen with every input collected from the view
 * model's state flows. The shipper test covers the single-scope preview, CSV and xlsx saves
 * through a simulated document picker, the share chooser backed by a cached file, and the jump to
 * the tax invoice. The admin test covers the preselected scope, switching scopes, and navigation
 * to the analysis sub-screen and the admin tab. Harnesses are tracked in opened and closed after
 * each test.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.example.ShowToast
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.defaultVehicleOptions
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.theme.TruckwalaTheme
import java.io.File
import java.util.zip.ZipFile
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

/** The REPORTS sub-screen on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class ReportsExportScreenTest {
    /**
     * An Android compose rule gives a real activity, which the picker and share checks need
     * because they read its recorded launches through the Robolectric shadow.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Every harness a test creates goes here, so tearDown closes it even when an assertion fails
     * partway through.
     */
    private val opened = mutableListOf<VmHarness>()

    /** FileProvider caches its roots per authority across tests, while each test gets a new cache folder. */
    @Before fun clearFileProviderCache() {
        // The unchecked cast only drops the map's type arguments, and clear() needs none of them.
        @Suppress("UNCHECKED_CAST")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Closes the harnesses in creation order. An exception from one close skips the ones after it.
     */
    @After fun tearDown() = opened.forEach { it.close() }

    /** The screen wired as the shell wires it. */
    private fun open(h: VmHarness) {
        // The compose rule accepts one setContent per test, so open is called at most once in each
        // test.
        compose.setContent {
            TruckwalaTheme {
                // Each collectAsState recomposes the screen when its flow emits, so data written
                // after open still reaches the screen. While a state is not Success, the as? casts
                // turn lists into empty lists and the profile into null.
                val role by h.vm.effectiveRole.collectAsState()
                val isAdmin by h.vm.isAdmin.collectAsState()
                val initialScope by h.vm.reportInitialScope.collectAsState()
                val previewRole by h.vm.previewRole.collectAsState()
                val profile by h.vm.profileState.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                val trips by h.vm.tripsState.collectAsState()
                val bids by h.vm.bidsState.collectAsState()
                val loads by h.vm.loadsState.collectAsState()
                val returns by h.vm.returnTrucksState.collectAsState()
                val users by h.vm.managedDirectoryState.collectAsState()
                val audit by h.vm.auditLogsState.collectAsState()
                // isPreviewActive is true only for an admin with no preview role chosen. The
                // callbacks go straight to view-model navigation, so tests assert subScreen and
                // selectedTab instead of UI changes, and this content stays composed whatever
                // sub-screen is open.
                ReportsExportScreen(
                    role = role,
                    isAdmin = isAdmin,
                    initialScope = initialScope,
                    profile = (profile as? UiState.Success)?.data,
                    fallbackName = h.name,
                    fallbackMaskedEmail = h.email,
                    globalTrips = (trips as? UiState.Success)?.data.orEmpty(),
                    globalBids = (bids as? UiState.Success)?.data.orEmpty(),
                    globalLoads = (loads as? UiState.Success)?.data.orEmpty(),
                    globalReturnTrucks = (returns as? UiState.Success)?.data.orEmpty(),
                    globalUsers = (users as? UiState.Success)?.data.orEmpty(),
                    globalAuditLogs = (audit as? UiState.Success)?.data.orEmpty(),
                    systemConfig = config,
                    isPreviewActive = isAdmin && previewRole == null,
                    onBackToTabs = { h.vm.closeSubScreen() },
                    onOpenAdminPanel = { h.vm.closeSubScreen(); h.vm.selectTab(MainTab.ADMIN) },
                    onOpenTaxInvoice = { h.vm.selectTripCode(it.tripCode); h.vm.openSubScreen(SubScreen.TAX_INVOICE) },
                    onOpenAppAnalysis = { h.vm.openAppAnalysisScreen() },
                    onShowMessage = ShowToast(h.vm),
                )
            }
        }
        // Lets the first composition finish, so assertions right after open see the populated
        // screen.
        compose.waitForIdle()
    }

    /** Clicks a save button and answers the document picker with a file, as the user's choice would. */
    private fun saveTo(h: VmHarness, button: String, file: File) {
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        // Robolectric records activity launches instead of performing them. The shadow exposes the
        // pending request so the test can answer it.
        val activity = shadowOf(compose.activity)
        // Pops the oldest recorded for-result launch. It is null if the button launched nothing,
        // so the next line fails.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // RESULT_OK with a file URI plays the user's pick. It runs on the UI thread because the
        // result callback is delivered through the activity.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The write finishes asynchronously, so the test polls for the success message. Matching
        // the file's extension keeps the earlier CSV message from satisfying the later xlsx save.
        h.until("the saved message") { h.messages.any { it.startsWith("Report saved: ") && it.endsWith(file.extension) } }
    }

    @Test fun shipperPreviewsSavesSharesAndOpensAnInvoice() {
        val h = VmHarness("reports.shipper@mail.test").also { opened += it }
        // One booking from Pune to Mumbai. The later CSV check relies on the origin, the
        // destination and the 150 that appears after them.
        h.vm.postLoadBooking("Pune, Hinjewadi", "Mumbai, JNPT", 150, 4, "Today • Immediate", "FMCG Cartons", defaultVehicleOptions[1], true, false, true, 12_000)
        // Waits until the trip reaches tripsState. single() below then fails if more than one trip
        // exists.
        h.until("the trip") { h.data(h.vm.tripsState).size == 1 }
        val trip = h.data(h.vm.tripsState).single()
        open(h)

        // One scope for a shipper; the preview shows the trip in the Trips sheet.
        compose.onNodeWithText("Shipper").assertExists()
        // All Users is an admin-only scope, so a shipper must not see it.
        compose.onNodeWithText("All Users").assertDoesNotExist()
        compose.onNodeWithText("Shipper Consignments & Spend Report").assertExists()
        compose.onNodeWithText("TRIPS").assertExists()
        compose.onNodeWithText("${trip.tripCode} · Pune, Hinjewadi · Mumbai, JNPT", substring = true).assertExists()

        // The picked folder may not exist yet in a fresh test data folder. mkdirs creates it.
        val dir = File(h.app.filesDir, "picked").apply { mkdirs() }
        val csv = File(dir, "report.csv")
        saveTo(h, "Save CSV", csv)
        val lines = csv.readLines()
        assertEquals("Shipper Consignments & Spend Report", lines.first())
        assertTrue(lines.any { it.startsWith("Trip Code,Origin,Destination,") })
        // Both places contain a comma, so the CSV writer must quote them. The expected row reads
        // code, quoted origin, quoted destination, then 150.
        assertTrue(lines.any { it.startsWith("${trip.tripCode},\"Pune, Hinjewadi\",\"Mumbai, JNPT\",150,") })

        val xlsx = File(dir, "report.xlsx")
        saveTo(h, "Save Excel", xlsx)
        // An xlsx file is a zip package of XML parts, so each part is read as plain text.
        ZipFile(xlsx).use { zip ->
            val part = { name: String -> zip.getInputStream(zip.getEntry(name)).reader().readText() }
            // An override for sheet3 means the package declares at least three worksheets.
            assertTrue(part("[Content_Types].xml").contains("/xl/worksheets/sheet3.xml"))
            assertTrue(part("xl/workbook.xml").contains("<sheet name=\"Trips\" sheetId=\"2\" r:id=\"rId2\"/>"))
            // The trip code sits as a text cell inside the Trips sheet's own XML.
            assertTrue(part("xl/worksheets/sheet2.xml").contains("<t xml:space=\"preserve\">${trip.tripCode}</t>"))
        }

        // Share: a chooser around ACTION_SEND with the cached .xlsx.
        compose.onNodeWithText("Share").performClick()
        compose.waitForIdle()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated on newer APIs, hence the suppression.
        // TaxInvoiceScreenTest uses the typed overload instead.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI is built from the FileProvider authority and its reports root, and the file name
        // starts with the shipper report prefix.
        assertTrue(stream.toString().startsWith("content://com.example.fileprovider/reports/Truckwala_Shipper_Report_"))
        // Resolving the last segment under cacheDir/reports ties the content URI to a non-empty
        // cached file.
        assertTrue(File(h.app.cacheDir, "reports/${stream.lastPathSegment}").length() > 0)

        compose.onNodeWithText("Invoice").performClick()
        h.settle()
        // The invoice callback selects the trip code before opening TAX_INVOICE, so the sub-screen
        // and the active trip must both match.
        assertEquals(SubScreen.TAX_INVOICE, h.vm.subScreen.value)
        assertEquals(trip.tripCode, h.vm.activeTripCode.value)
    }

    @Test fun adminChoosesScopesAndReachesAnalysisAndAdminPanel() {
        val h = VmHarness("admin@mail.example", PortalRole.SHIPPER, "Ops Admin").also { opened += it }
        // isAdmin is derived asynchronously after sign-in, so the test waits for it before asking
        // for reports.
        h.until("admin access") { h.vm.isAdmin.value }
        // Sets reportInitialScope, which open passes to the screen as initialScope. This is why
        // Fleet Owner is preselected.
        h.vm.openReportsScreen(ReportUserScope.FLEET_OWNER)
        open(h)

        // The scope the admin console asked for is preselected; all five are offered.
        listOf("All Users", "Shipper", "Fleet Owner", "Pilot/Driver", "System Admin").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Fleet Owner Loads & Earnings Report").assertExists()
        compose.onNodeWithText("RETURN TRUCKS").assertExists()
        compose.onNodeWithText("System Admin").performClick()
        compose.onNodeWithText("PLATFORM POLICY").assertExists()
        // The fee shown is whatever the view model's system config holds. A substring match allows
        // for text around it.
        compose.onNodeWithText("Platform fee % · 2.0", substring = true).assertExists()

        compose.onNodeWithText("Full App Features & Functionalities Analysis").performClick()
        h.settle()
        assertEquals(SubScreen.APP_ANALYSIS, h.vm.subScreen.value)
        // The admin panel callback closes the sub-screen and then selects the ADMIN tab. The
        // result is NONE and ADMIN, even though APP_ANALYSIS was open.
        compose.onNodeWithText("Open Admin Panel").performClick()
        h.settle()
        assertEquals(SubScreen.NONE, h.vm.subScreen.value)
        assertEquals(MainTab.ADMIN, h.vm.selectedTab.value)
    }
}
