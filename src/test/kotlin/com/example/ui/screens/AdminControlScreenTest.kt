/*
 * Runs the admin control screen under Robolectric on a real view model and repository backed by
 * Firestore. Before each test it signs in as the bootstrapped admin and renders the screen with
 * every state collected from the view model and every callback routed into it. A tap therefore
 * travels from the screen through the view model into the repository and ends in Firestore
 * documents. Helpers seed users, bookings and tickets through the repository and read documents
 * back by slash path. Because writes and snapshot listeners arrive asynchronously, most checks
 * poll with waitUntil for up to 10 s.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.AdminDeleteManagedUser
import com.example.AdminOverrideMarketplaceBooking
import com.example.AdminOverrideTrip
import com.example.AdminQuickChangeRole
import com.example.AdminReviewKyc
import com.example.AdminReviewPasswordRecoveryRequest
import com.example.AdminReviewWalletRequest
import com.example.AdminSaveManagedUser
import com.example.AdminSaveSystemConfig
import com.example.AdminSyncAllBookings
import com.example.OpenAppAnalysisScreen
import com.example.R
import com.example.RunDuplicacyDiagnostic
import com.example.SetInspectedUserId
import com.example.data.formatDisplayContactFromFirebaseUser
import com.example.data.resolveAuthIdentifier
import com.example.data.BOOTSTRAPPED_ADMIN_EMAIL
import com.example.data.KycVerificationRecord
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.AuditLogEntry
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.defaultVehicleOptions
import com.example.host.LocalBackendServer
import com.example.ui.SubScreen
import com.example.ui.UiState
import com.example.ui.TruckwalaViewModel
import com.example.ui.VmHarness
import com.example.ui.theme.TruckwalaTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ADMIN tab on the real view model and repository over the Firestore stand-in, one test per job. */
@RunWith(RobolectricTestRunner::class)
class AdminControlScreenTest {
    /**
     * Created fresh for each test; openAsAdmin calls setContent on it, so every test starts with
     * the admin screen already composed.
     */
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The database id comes from a string resource, so the repository and the helpers' direct
     * reads and writes share one named Firestore instance.
     */
    private val db = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
    private val repo = TruckwalaRepository(db, app)
    /**
     * Assigned in openAsAdmin only after the admin uid is known; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: TruckwalaViewModel
    /**
     * Only the maintenance-preview callback flips this to true; the screen never reads it, and
     * only a test asserts on it.
     */
    private val previewing = mutableStateOf(false)

    /**
     * runBlocking holds the test thread until the suspend repository call or Task.await finishes,
     * so test steps stay strictly sequential.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Tries to sign in first and creates the account only if sign-in fails for any reason, so
     * repeated runs reuse an existing account. The returned uid belongs to whoever is now the
     * current Firebase user, and the !! throws if neither path yields a user.
     */
    private fun signIn(email: String, password: String): String = io {
        val auth = Firebase.auth
        runCatching { auth.signInWithEmailAndPassword(email, password).await() }
            .getOrElse { auth.createUserWithEmailAndPassword(email, password).await() }.user!!.uid
    }

    /**
     * Order matters here: the admin must be signed in before the workspace write, and the
     * workspace must exist before the view model starts its streams. getOrThrow fails setup rather
     * than letting tests run against a missing profile.
     */
    @Before fun openAsAdmin() {
        val uid = signIn(BOOTSTRAPPED_ADMIN_EMAIL, VmHarness.PASSWORD)
        io { repo.ensureInitialWorkspace(uid, "Root Admin", BOOTSTRAPPED_ADMIN_EMAIL, PortalRole.ADMIN, true).getOrThrow() }
        vm = TruckwalaViewModel(repo, uid, "Root Admin", BOOTSTRAPPED_ADMIN_EMAIL, PortalRole.ADMIN, true)
        compose.setContent {
            TruckwalaTheme {
                // Collecting each flow with collectAsState recomposes the screen on every
                // emission. The maintenance-preview callback only records the tap, and
                // onOpenExport forwards the chosen report scope to openReportsScreen.
                AdminControlScreen(
                    currentUserId = vm.currentUserId,
                    currentUserEmail = BOOTSTRAPPED_ADMIN_EMAIL,
                    usersState = vm.managedDirectoryState.collectAsState().value,
                    loadsState = vm.marketplaceLoadsState.collectAsState().value,
                    kycQueueState = vm.adminKycQueueState.collectAsState().value,
                    walletRequestsState = vm.adminWalletRequestsState.collectAsState().value,
                    isProcessingWalletTx = vm.isProcessingWalletTx.collectAsState().value,
                    recoveryRequestsState = vm.adminRecoveryRequestsState.collectAsState().value,
                    isProcessingRecoveryAction = vm.isProcessingRecoveryAction.collectAsState().value,
                    systemConfig = vm.systemConfigState.collectAsState().value,
                    feeLedgerState = vm.platformFeeLedgerState.collectAsState().value,
                    auditLogsState = vm.auditLogsState.collectAsState().value,
                    inspectedUserTripsState = vm.inspectedUserTripsState.collectAsState().value,
                    diagnosticReport = vm.diagnosticReport.collectAsState().value,
                    isRunningDiagnostic = vm.isRunningDiagnostic.collectAsState().value,
                    onRefreshAdminData = vm::retryAdminStreams,
                    onUpdateSystemConfig = AdminSaveSystemConfig(vm),
                    onSetMaintenanceMode = vm::adminSetMaintenanceMode,
                    onOnboardUser = vm::adminCreateUser,
                    onSaveManagedUser = AdminSaveManagedUser(vm),
                    onQuickChangeRole = AdminQuickChangeRole(vm),
                    onDeleteUser = AdminDeleteManagedUser(vm),
                    onInspectUser = SetInspectedUserId(vm),
                    onOverrideTrip = AdminOverrideTrip(vm),
                    onReviewRecovery = AdminReviewPasswordRecoveryRequest(vm),
                    onReviewKyc = AdminReviewKyc(vm),
                    onReviewWalletRequest = AdminReviewWalletRequest(vm),
                    onOverrideBooking = AdminOverrideMarketplaceBooking(vm),
                    onSyncAllBookings = AdminSyncAllBookings(vm),
                    onRunDiagnostic = RunDuplicacyDiagnostic(vm),
                    onPreviewMaintenanceScreen = { previewing.value = true },
                    onOpenExport = { vm.openReportsScreen(it) },
                    onOpenAppAnalysis = OpenAppAnalysisScreen(vm),
                    onPreviewRole = vm::setPreviewRole,
                    onOpenFleetManagement = vm::openFleetManagement
                )
            }
        }
    }

    /**
     * Runs after every test, including those that never started the local backend. Terminating
     * Firestore ends the instance this test class used.
     */
    @After fun signOut() {
        db.terminate()
        Firebase.auth.signOut()
        LocalBackendServer.stop()
    }

    /**
     * The id is the lowercased name plus the first 6 characters of a random UUID, for example a
     * name of "Ab" gives "ab-" followed by 6 characters, so reruns never collide. The email is
     * derived from that id, and the role defaults to SHIPPER. The profile is written directly by
     * the repository with no Firebase Auth account behind it.
     */
    private fun newUser(name: String, role: PortalRole = PortalRole.SHIPPER): Pair<String, String> {
        val id = "${name.lowercase()}-${UUID.randomUUID().toString().take(6)}"
        val email = "$id@mail.example"
        io { repo.ensureInitialWorkspace(id, name, email, role, true).getOrThrow() }
        return id to email
    }

    /**
     * Splits the path on "/" and pairs the segments as (collection, document), starting from the
     * database root and nesting each later pair under the previous document. For example,
     * "users/u1/trips/t9" resolves to users/u1 and then trips/t9 beneath it. A path with an odd
     * number of segments, or an empty one, leaves a one-element chunk, and destructuring it
     * throws.
     */
    private fun doc(path: String): DocumentReference = path.split("/").chunked(2)
        .fold(null as DocumentReference?) { parent, (c, d) -> (parent?.collection(c) ?: db.collection(c)).document(d) }!!

    /**
     * Fetches the document anew on each call. The result is null when either the document or the
     * field is absent.
     */
    private fun field(path: String, name: String): Any? = io { doc(path).get().await().get(name) }

    /**
     * The comparison uses ==, so expected values must match Firestore's types: whole numbers come
     * back as Long, which is why callers pass 9000L or before + 5_000. On timeout waitUntil throws
     * and fails the test.
     */
    private fun awaitField(path: String, name: String, expected: Any?) =
        compose.waitUntil(10_000) { field(path, name) == expected }

    /**
     * Matches on a substring and succeeds once at least one node contains the text, however many
     * do.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The row may not exist until the directory or queue stream delivers it. performScrollToNode
     * throws until then, so each failure is caught and retried within the 10 s window.
     */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithTag("admin_section_list").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    // Drags a half-open sheet up, as a user would before working in it.
    private fun expandSheet() {
        // onNode needs exactly one match, so this fails if no node, or more than one node, exposes
        // the Expand action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Expand)).performSemanticsAction(SemanticsActions.Expand)
    }

    /**
     * Needs exactly one node with this exact text, then scrolls it into view inside the sheet's
     * own scroll container.
     */
    private fun inSheet(text: String) = compose.onNodeWithText(text).performScrollTo()

    /**
     * Unlike scrollTo, this makes no retry, so the tagged node must already be in the list. It
     * returns the interaction so the caller can chain a click or text edit.
     */
    private fun scrollToTag(tag: String): SemanticsNodeInteraction {
        compose.onNodeWithTag("admin_section_list").performScrollToNode(hasTestTag(tag))
        return compose.onNodeWithTag(tag)
    }

    /**
     * Scrolls the section tab with this exact label into view and taps it.
     */
    private fun section(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * The booking is posted through the repository and then read back from the first emission of
     * the shipper's trips. single() throws unless exactly one trip exists, so this suits only a
     * fresh user with no earlier bookings.
     */
    private fun book(shipper: String): TripRecord = io {
        repo.postLoadBooking(
            shipper, "Asha Traders", "Pune, Chakan MIDC", "Mumbai, JNPT Port", 150, 4, "Today • Immediate",
            "Steel Coils", defaultVehicleOptions.first(), true, false, true, 18_000
        ).getOrThrow()
        repo.observeTrips(shipper).first().single()
    }

    /**
     * Returns null while the directory is loading or in error, or when no row has this email.
     */
    private fun directoryKey(email: String): String? =
        (vm.managedDirectoryState.value as? UiState.Success)?.data?.firstOrNull { it.email == email }?.key

    /**
     * The key is part of per-row test tags such as manage_user_<key>. The helper waits for the row
     * to reach the view model before it is read.
     */
    private fun key(email: String): String {
        compose.waitUntil(10_000) { directoryKey(email) != null }
        return directoryKey(email)!!
    }

    /**
     * Maps a ticket code to its document id, which recovery test tags use. single() throws if zero
     * or several tickets share the code.
     */
    private fun ticketId(code: String): String =
        io { db.collection("passwordRecoveryRequests").whereEqualTo("ticketCode", code).get().await().documents.single().id }

    /**
     * An email without a dot after the "@" keeps the confirm button disabled. Appending ".example"
     * makes it valid. The invite is stored under roleInvites keyed by the email, and the missing
     * "Provision User" text shows the dialog closed.
     */
    @Test fun addUserThroughAnInviteOnceTheEmailIsValid() {
        compose.onNodeWithTag("add_user_button").performClick()
        compose.onNodeWithTag("add_user_name_input").performTextInput("Meera Transport")
        compose.onNodeWithTag("add_user_email_input").performTextInput("meera@fleet")
        compose.onNodeWithTag("confirm_add_user_button").assertIsNotEnabled()
        compose.onNodeWithTag("add_user_email_input").performTextInput(".example")
        compose.onNodeWithTag("add_user_role_fleet_owner").performClick()
        compose.onNodeWithTag("confirm_add_user_button").assertIsEnabled().performClick()
        scrollTo("meera@fleet.example")
        assertEquals("FLEET_OWNER", field("roleInvites/meera@fleet.example", "role"))
        assertEquals(0, compose.onAllNodesWithText("Provision User").fetchSemanticsNodes().size)
    }

    /**
     * Covers the manage sheet and then the quick-role menu on the same user. The balance typed as
     * "9000" is in paise and is stored as the Long 9000.
     */
    @Test fun editNameStatusWalletAndQuickRole() {
        val (uid, email) = newUser("Ravi")
        scrollTo(email)
        compose.onNodeWithTag("manage_user_${key(email)}").performClick()
        expandSheet()
        inSheet("Full name").performTextReplacement("Ravi Kumar")
        inSheet("Wallet balance (paise)").performTextReplacement("9000")
        // The status text appears on more than one node, and only one of them is clickable, so the
        // filter picks that chip.
        compose.onAllNodesWithText("SUSPENDED").filterToOne(hasClickAction()).performClick()
        inSheet("Save user changes").performClick()
        awaitField("users/$uid", "accountStatus", "SUSPENDED")
        // Both fields sit in one list, so a single failure message shows both values.
        assertEquals(listOf("Ravi Kumar", 9000L), listOf(field("users/$uid", "displayName"), field("users/$uid", "walletBalance")))

        // Scrolling to the new name also waits for the directory to reflect the rename before the
        // quick-role tag is looked up again.
        scrollTo("Ravi Kumar")
        compose.onNodeWithTag("quick_role_${key(email)}").performClick()
        compose.onNodeWithText("Fleet Owner").performClick()
        awaitField("users/$uid", "role", "FLEET_OWNER")
    }

    /**
     * Deletion takes two taps, the second being the permanent confirmation. The test then waits
     * for both the Firestore document and the directory row to disappear.
     */
    @Test fun deleteUserAfterConfirming() {
        val (uid, email) = newUser("Gopal")
        scrollTo(email)
        compose.onNodeWithTag("manage_user_${key(email)}").performClick()
        expandSheet()
        inSheet("Delete user").performClick()
        inSheet("Confirm permanent account deletion").performClick()
        compose.waitUntil(10_000) { io { !doc("users/$uid").get().await().exists() } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(email).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Books one trip for a fresh shipper, opens its history from the manage sheet, and settles it.
     * Settlement must set status DELIVERED and release the escrow.
     */
    @Test fun inspectUserTripsAndSettleOne() {
        val (uid, email) = newUser("Asha")
        val trip = book(uid)
        scrollTo(email)
        compose.onNodeWithTag("manage_user_${key(email)}").performClick()
        expandSheet()
        inSheet("Inspect trip history").performClick()
        awaitText(trip.tripCode)
        // The sheet is expanded again once the trip history has loaded, before scrolling to the
        // per-trip override button.
        expandSheet()
        compose.onNodeWithTag("override_settle_${trip.id}").performScrollTo().performClick()
        awaitField("users/$uid/trips/${trip.id}", "status", "DELIVERED")
        assertEquals(true, field("users/$uid/trips/${trip.id}", "escrowReleased"))
    }

    /**
     * The ticket is submitted through the repository over the MOBILE channel, which returns the
     * ticket code. The reject button is tagged by document id, so ticketId resolves it.
     */
    @Test fun rejectRecoveryTicketByHand() {
        val ticket = io { repo.submitPasswordRecoveryRequest("MOBILE", "+919812345678", "", "Sunil Rao", "Lost phone").getOrThrow() }
        section("Recovery")
        scrollTo(ticket)
        compose.onNodeWithTag("recovery_reject_${ticketId(ticket)}").performClick()
        compose.onNodeWithTag("admin_notes_input").performTextInput("Caller failed checks")
        compose.onNodeWithTag("admin_notes_confirm").performClick()
        // Every recovery document is scanned on each poll until one has this code, the REJECTED
        // status and the exact notes typed.
        compose.waitUntil(10_000) {
            io { db.collection("passwordRecoveryRequests").get().await().documents }
                .any { it.getString("ticketCode") == ticket && it.getString("status") == "REJECTED" && it.getString("adminNotes") == "Caller failed checks" }
        }
    }

    /**
     * A random 8-digit suffix after "98" gives a 10-digit mobile number, which
     * resolveAuthIdentifier maps to an auth email and an E.164 phone. Signing in as that user
     * creates the account with the old password. The admin then signs back in so the profile and
     * ticket writes run under admin auth.
     */
    @Test fun resetPasswordThroughTheBackendResolvesAMobileUsersTicket() {
        LocalBackendServer.start()
        val mobile = resolveAuthIdentifier("98${(10_000_000..99_999_999).random()}", true)!!
        val uid = signIn(mobile.firebaseAuthEmail, "OldPass11")
        // The profile that the shell writes for a mobile sign-up: its email is the display contact.
        val contact = formatDisplayContactFromFirebaseUser(mobile.firebaseAuthEmail, null)
        signIn(BOOTSTRAPPED_ADMIN_EMAIL, VmHarness.PASSWORD)
        io { repo.ensureInitialWorkspace(uid, "Partner $contact", contact, PortalRole.SHIPPER, true).getOrThrow() }
        val ticket = io { repo.submitPasswordRecoveryRequest("MOBILE", mobile.e164Phone, "", "Kiran", "Forgot it").getOrThrow() }
        // Waits until the directory contains the mobile user, so the reset dialog can prefill that
        // user's uid from it.
        key(contact)
        section("Recovery")
        scrollTo(ticket)
        compose.onNodeWithTag("recovery_reset_${ticketId(ticket)}").performClick()
        // The uid field must already hold the mobile user's uid before anything is typed.
        compose.onNodeWithTag("cloud_reset_uid_input").assert(hasText(uid))
        compose.onNodeWithTag("cloud_reset_password_input").performTextInput("NewPass22")
        compose.onNodeWithTag("cloud_reset_submit").performClick()
        awaitText("Temporary password copied to clipboard.")
        compose.waitUntil(10_000) {
            io { db.collection("passwordRecoveryRequests").get().await().documents }
                .any { it.getString("ticketCode") == ticket && it.getString("status") == "RESOLVED" }
        }
        // Signing in with the new password as the mobile user returns the same uid, which shows
        // the backend changed that account's password. This leaves the mobile user signed in until
        // teardown.
        assertEquals(uid, io { Firebase.auth.signInWithEmailAndPassword(mobile.firebaseAuthEmail, "NewPass22").await().user!!.uid })
    }

    /**
     * The KYC record is written directly to Firestore at kycVerifications/<uid>. Flagging fraud
     * with notes must mark the record FLAGGED_FRAUD and also suspend the user's account.
     */
    @Test fun flagKycFraudSuspendsTheAccount() {
        val (uid, _) = newUser("Farhan", PortalRole.FLEET_OWNER)
        io {
            db.collection("kycVerifications").document(uid).set(
                KycVerificationRecord(userId = uid, role = "FLEET_OWNER", legalName = "Farhan Logistics", panNumber = "ABCDE1234F", riskScore = 70)
            ).await()
        }
        section("KYC")
        scrollTo("Farhan Logistics")
        compose.onNodeWithTag("kyc_fraud_$uid").performClick()
        compose.onNodeWithTag("admin_notes_input").performTextInput("PAN reused")
        compose.onNodeWithTag("admin_notes_confirm").performClick()
        awaitField("kycVerifications/$uid", "status", "FLAGGED_FRAUD")
        awaitField("users/$uid", "accountStatus", "SUSPENDED")
    }

    /**
     * The starting balance is read as Long. The 5_000 recharge is approved with empty notes, and
     * the balance must rise by exactly that amount.
     */
    @Test fun approveWalletRechargeCreditsTheBalance() {
        val (uid, email) = newUser("Neha")
        val before = field("users/$uid", "walletBalance") as Long
        val request = io { repo.requestWalletRechargeViaUpi(uid, "Neha", email, PortalRole.SHIPPER, 5_000, "neha@okaxis", "GPay", "UTR55").getOrThrow() }
        section("Wallet")
        scrollTo(request.referenceId)
        compose.onNodeWithTag("wallet_approve_${request.id}").performClick()
        compose.onNodeWithTag("admin_notes_confirm").performClick()
        awaitField("users/$uid", "walletBalance", before + 5_000)
    }

    /**
     * First forces a booking into IN_TRANSIT from its admin row. Then it deletes the booking's
     * marketplaceLoads mirror, keyed by trip id, so the row drops off the list. Sync all bookings
     * must rebuild the mirror: the final scrollTo fails on timeout if the trip code never
     * reappears.
     */
    @Test fun overrideBookingAndSyncAMissingMirror() {
        val (uid, _) = newUser("Vikram")
        val trip = book(uid)
        section("Bookings")
        scrollTo(trip.tripCode)
        compose.onNodeWithTag("booking_transit_${trip.id}").performClick()
        awaitField("users/$uid/trips/${trip.id}", "status", "IN_TRANSIT")

        io { doc("marketplaceLoads/${trip.id}").delete().await() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(trip.tripCode).fetchSemanticsNodes().isEmpty() }
        scrollTo("Sync all bookings")
        compose.onNodeWithText("Sync all bookings").performClick()
        scrollTo(trip.tripCode)
    }

    @Test fun duplicateScanRemovesACopiedTripAndShowsItsReport() {
        val (uid, _) = newUser("Dev")
        val trip = book(uid)
        // The copy keeps every field of the trip, including its trip code, but is stored under a
        // different document id and carries an empty id field.
        io { doc("users/$uid").collection("trips").document("${trip.id}-copy").set(trip.copy(id = "")).await() }
        section("Bookings")
        compose.onNodeWithText("Run duplicate scan").performClick()
        awaitText("Duplicate scan · Platform-wide")
        // After the scan, exactly one trip document with this trip code may remain, so the copy or
        // the original has been removed but not both.
        compose.waitUntil(10_000) {
            io { doc("users/$uid").collection("trips").get().await().documents }.count { it.getString("tripCode") == trip.tripCode } == 1
        }
    }

    /**
     * Saves fee and maintenance settings, checks them in systemConfig/global, previews the
     * maintenance screen, then disables maintenance mode. The percent typed as "3.5" is stored as
     * the Double 3.5, and choosing "Shipper Pays" stores the mode SHIPPER_ADDON.
     */
    @Test fun saveFeesAndMaintenanceThenPreviewAndDisable() {
        section("System")
        scrollToTag("config_fee_percent").performTextReplacement("3.5")
        scrollTo("Shipper Pays")
        compose.onNodeWithText("Shipper Pays").performClick()
        // The switch's tag embeds its label, space included.
        scrollToTag("switch_Maintenance mode").performClick()
        scrollToTag("config_maintenance_title").performTextInput("Planned upgrade")
        scrollToTag("config_save_button").performClick()
        awaitField("systemConfig/global", "maintenanceMode", true)
        assertEquals(listOf(3.5, "SHIPPER_ADDON", "Planned upgrade"),
            listOf("platformFeePercent", "platformFeeMode", "maintenanceTitle").map { field("systemConfig/global", it) })

        scrollTo("Preview screen")
        compose.onNodeWithText("Preview screen").performClick()
        // True here means the preview callback ran.
        assertTrue(previewing.value)
        scrollToTag("config_disable_maintenance").performClick()
        awaitField("systemConfig/global", "maintenanceMode", false)
    }

    /**
     * Seeds one ledger entry and one audit entry directly in Firestore. A total fee of 1_234 must
     * render as "₹1,234" with a grouping comma. Tapping the Shipper export must open REPORTS
     * scoped to SHIPPER.
     */
    @Test fun auditLogAndFeeLedgerAreShownAndExportOpens() {
        io {
            db.collection("platformFeeLedger").add(PlatformFeeLedgerEntry(tripCode = "TW-LEDGER-1", carrierName = "Sai Roadlines", grossFare = 20_000, totalPlatformFee = 1_234)).await()
            db.collection("auditLogs").add(AuditLogEntry(actorEmail = BOOTSTRAPPED_ADMIN_EMAIL, action = "ROLE_CHANGE", summary = "Ravi promoted to Fleet Owner")).await()
        }
        section("Audit")
        scrollTo("Fees collected: ₹1,234")
        scrollTo("TW-LEDGER-1")
        scrollTo("Ravi promoted to Fleet Owner")
        compose.onNodeWithTag("admin_section_list").performScrollToNode(hasText("Shipper"))
        compose.onNodeWithText("Shipper").performClick()
        // runOnIdle reads the view model only after pending recomposition and callbacks have
        // settled.
        compose.runOnIdle {
            assertEquals(SubScreen.REPORTS, vm.subScreen.value)
            assertEquals(ReportUserScope.SHIPPER, vm.reportInitialScope.value)
        }
    }
}
