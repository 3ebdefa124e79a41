/*
 * Exercises TaxInvoiceScreen for one randomly coded trip owned by a fresh shipper. The @Before
 * step builds a repository and view model on the configured Firestore database and computes the
 * expected document data with TaxDocumentPdfEngine.buildDocumentData. It then composes the screen.
 * Tests press the screen's buttons and read back what the screen hands on: chooser and send
 * intents from the activity shadow, PDF bytes through the content resolver, a MediaStore Downloads
 * row, the clipboard, and whatsappAlerts documents. Invoice number, certificate number, IRN and
 * file names all come from doc, so screen and engine must agree on them.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.example.R
import com.example.ShowToast
import com.example.data.KycVerificationRecord
import com.example.data.PortalRole
import com.example.data.TaxDocumentPdfEngine
import com.example.data.TaxInvoiceDocumentData
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.ui.TruckwalaViewModel
import com.example.ui.theme.TruckwalaTheme
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The invoice / Form 16A screen on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaxInvoiceScreenTest {
    /**
     * Uses an activity-backed rule because the tests inspect the intents that activity starts.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, because the rule's activity exists only once the rule is running.
     */
    private val app get() = rule.activity.application
    private lateinit var vm: TruckwalaViewModel
    /**
     * Each test instance gets its own random four-digit code. The alert query in the send test
     * filters on this code.
     */
    private val trip = TripRecord(tripCode = "#TW-${(1000..9999).random()}", origin = "Pune, MH", destination = "Surat, GJ")
    /**
     * Built from the same trip, profile and null KYC record the screen receives, with the config
     * value the view model holds at that moment.
     */
    private lateinit var doc: TaxInvoiceDocumentData

    @Before fun showInvoice() {
        // FileProvider keeps each authority's roots in a static map; Robolectric gives every test a
        // new data folder in the same class loader, so the roots of an earlier test must go.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val db = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
        val repo = TruckwalaRepository(db, app)
        // A random suffix gives each test its own user id and email.
        val uid = "shipper-${UUID.randomUUID().toString().take(8)}"
        vm = TruckwalaViewModel(repo, uid, "Asha Traders", "$uid@mail.example", PortalRole.SHIPPER, true)
        val profile = UserProfile(userId = uid, displayName = "Asha Traders", whatsappPhone = "9876543210")
        doc = TaxDocumentPdfEngine.buildDocumentData(trip, profile, null, vm.systemConfigState.value)
        // The callbacks forward to the view model, so a receipt send writes the alert document the
        // send test reads back.
        rule.setContent {
            TruckwalaTheme {
                val config by vm.systemConfigState.collectAsState()
                TaxInvoiceScreen(
                    trip = trip,
                    profile = profile,
                    kycRecord = null,
                    systemConfig = config,
                    onSendReceiptWhatsApp = { phone, type, code, preview, attach, channel ->
                        vm.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                    },
                    onBackToTabs = { vm.closeSubScreen() },
                    onOpenSubScreen = vm::openSubScreen,
                    onShowMessage = ShowToast(vm),
                )
            }
        }
    }

    private fun click(text: String) {
        // Scrolling first brings buttons lower on the screen into view before the click.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** The next intent this activity started, waiting for the PDF to render off the main thread. */
    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // The PDF renders off the main thread, so this polls for up to ten seconds.
        // nextStartedActivity pops the launch, so each intent is returned only once.
        rule.waitUntil(10_000) { intent = shadowOf(rule.activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * ISO-8859-1 maps every byte to exactly one character. The binary PDF therefore decodes
     * without errors, and ASCII text in it stays searchable.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }

    @Test fun openedInvoiceAndForm16AAreRealPdfsInTheCache() {
        click("Open PDF")
        val chooser = nextStarted()
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.example.fileprovider", view.data!!.authority)
        val invoice = read(view.data!!)
        // Every PDF file begins with the %PDF header.
        assertTrue(invoice.startsWith("%PDF"))
        assertTrue(invoice.contains(doc.invoiceNumber))

        // Switches the document type first, so the second Open PDF renders the Form 16A.
        click("TDS Form 16A")
        click("Open PDF")
        val form = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(form.data!!.lastPathSegment!!.startsWith("Truckwala_Form16A_TDS_"))
        assertTrue(read(form.data!!).contains(doc.tdsCertificateNo))

        // The deductee is the carrier: a shipper's own KYC never gives its PAN, a fleet owner's does.
        fun pan(role: PortalRole) = TaxDocumentPdfEngine.buildDocumentData(trip, null, KycVerificationRecord(role = role.apiValue, panNumber = "ABCPR1234K")).deducteePan
        assertEquals(listOf(doc.deducteePan, "ABCPR1234K"), listOf(pan(PortalRole.SHIPPER), pan(PortalRole.FLEET_OWNER)))
    }

    @Test fun downloadLandsInDownloadsTruckwala() {
        click("Download GST Tax Invoice (PDF)")
        // false selects the invoice name. The Form 16A save below passes true.
        val name = TaxDocumentPdfEngine.suggestedFileName(doc, false)
        // Waits for the save confirmation to appear in the UI, since the file is written
        // asynchronously.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Saved $name", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Downloads/Truckwala/$name", substring = true).assertExists()
        // Looks up the saved file in MediaStore Downloads by display name.
        val cursor = app.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null,
        )!!
        // moveToFirst fails the test if no row matched. Column 0 is the only projected column,
        // _ID.
        val id = cursor.use { assertTrue(it.moveToFirst()); it.getLong(0) }
        // Appending the id to the Downloads URI addresses that row's content, which must hold the
        // invoice number.
        assertTrue(read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toString())).contains(doc.invoiceNumber))
    }

    @Test fun saveAsWritesTheChosenDocument() {
        click("Save Form 16A As...")
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The picker launch is recorded only after the click is handled, so this polls for it.
        rule.waitUntil(5_000) { request = shadowOf(rule.activity).nextStartedActivityForResult; request != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.intent.action)
        val name = TaxDocumentPdfEngine.suggestedFileName(doc, true)
        // The picker is pre-filled with the engine's Form 16A file name.
        assertEquals(name, request!!.intent.getStringExtra(Intent.EXTRA_TITLE))

        // The file does not exist beforehand. The screen's write through the returned URI must
        // create it.
        val picked = File(app.cacheDir, "picked-16a.pdf")
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Saved $name", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(picked.readText(Charsets.ISO_8859_1).contains(doc.tdsCertificateNo))
    }

    @Test fun whatsAppSendIsLoggedAndShareEmailAndIrnCopyHandOn() {
        // Registering the package with the shadow package manager lets the screen find it, so the
        // send is aimed at that package instead of a chooser.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        click("WhatsApp PDF")
        val send = nextStarted()
        // The direct send must be ACTION_SEND, targeted at that package, with PDF type.
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "application/pdf"), listOf(send.action, send.`package`, send.type))
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val alerts = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
            .collection("whatsappAlerts").whereEqualTo("tripCode", trip.tripCode)
        // The PDF is rendered off the main thread; the view model's write follows on the main looper.
        var logged = emptyList<com.google.firebase.firestore.DocumentSnapshot>()
        // Up to 100 rounds with a 50 ms sleep, roughly five seconds. Idling the main looper each
        // round runs the view model's posted write before the query is repeated.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            logged = runBlocking { alerts.get().await().documents }
            if (logged.isNotEmpty()) break
            Thread.sleep(50)
        }
        // single() requires exactly one alert for this trip code. Its type, attachment, channel
        // and the profile's phone are checked together.
        assertEquals(listOf("INVOICE_TDS", "PDF", "WHATSAPP", "9876543210"),
            logged.single().let { listOf(it.getString("alertType"), it.getString("attachmentType"), it.getString("channel"), it.getString("recipientPhone")) })

        click("Email / Share PDF")
        val chooser = nextStarted()
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The email subject must carry the invoice number, so the mail is tied to this document.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains(doc.invoiceNumber))

        click("Copy")
        rule.waitForIdle()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy puts the IRN hash on the clipboard as the first clip item's text.
        assertEquals(doc.irnHash, clip.getItemAt(0).text.toString())
    }
}
