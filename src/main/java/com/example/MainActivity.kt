/*
 * Chooses which top-level screen the app shows and supplies the chosen language and its strings to
 * every screen through composition locals. The signed-in user comes from an auth state flow, and
 * the role, update opt-in and language code are kept in saveable state. A splash screen shows
 * first, until it finishes or four seconds pass. After that, a signed-out user sees the sign-in
 * screen (with the language picker over it when the splash finished), and a signed-in user sees
 * the portal.
 */
package com.example

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.AppAnalysisSnapshot
import com.example.data.AppCacheCleaner
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.DataIntegrityDiagnostics
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.EmailNotificationRecord
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycRestrictionNotice
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.LiveVehicleTelemetry
import com.example.data.LoadItem
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.PasswordRecoveryRequest
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.ReturnTruckPost
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import com.example.data.authStateFlow
import com.example.data.formatDisplayContactFromFirebaseUser
import com.example.data.signOutUser
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.components.AdminMaintenanceActiveBanner
import com.example.ui.components.AppUpdateAvailableBanner
import com.example.ui.components.AppUpdatePreferences
import com.example.ui.components.GlobalAnnouncementBanner
import com.example.ui.components.KycFraudSafetyBanner
import com.example.ui.components.RolePreviewBanner
import com.example.ui.components.TruckwalaBottomBar
import com.example.ui.components.TruckwalaNavRail
import com.example.ui.components.TruckwalaTopBar
import com.example.ui.components.openAppUpdateUrl
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import com.example.ui.i18n.LocalAppLanguage
import com.example.ui.i18n.LocalAppStrings
import com.example.ui.i18n.stringsForLanguage
import com.example.ui.screens.AdminControlScreen
import com.example.ui.screens.AppAnalysisScreen
import com.example.ui.screens.BidsQuotesScreen
import com.example.ui.screens.BookTruckScreen
import com.example.ui.screens.EmailNotificationsScreen
import com.example.ui.screens.FleetManagementScreen
import com.example.ui.screens.KycVerificationScreen
import com.example.ui.screens.LiveTrackScreen
import com.example.ui.screens.LoadBoardScreen
import com.example.ui.screens.PortalAuthScreen
import com.example.ui.screens.ReportsExportScreen
import com.example.ui.screens.TaxInvoiceScreen
import com.example.ui.screens.TripPodScreen
import com.example.ui.screens.TruckwalaSplashScreen
import com.example.ui.screens.WalletUpiScreen
import com.example.ui.screens.WhatsAppAlertsScreen
import com.example.ui.theme.TruckwalaTheme
import com.example.ui.theme.appCanvasBg
import com.example.ui.theme.truckOrange
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Launcher activity: sets its content to the root composable wrapped in the app's theme.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TruckwalaTheme {
                TruckwalaRoot()
            }
        }
    }
}

// Root composable: tracks the signed-in user, role, language and splash state and provides
// the localisation values to the screens below it.
@Composable
private fun TruckwalaRoot() {
    val context = LocalContext.current
    val firebaseAuth = Firebase.auth
    // Seeding with the current user lets an already signed-in user reach the portal on the first
    // frame instead of briefly counting as signed out.
    val currentUser = firebaseAuth.authStateFlow().collectAsStateWithLifecycle(
        initialValue = firebaseAuth.currentUser
    )
    // The role is saved as its API string and turned back into a role with fromApi when the portal
    // is shown.
    val selectedRoleName = rememberSaveable { mutableStateOf(PortalRole.SHIPPER.apiValue) }
    val whatsappUpdates = rememberSaveable { mutableStateOf(true) }
    val selectedLanguageCode = rememberSaveable {
        // Preferences are read only on the first composition; later changes update this state and
        // are saved by the language callbacks.
        mutableStateOf(LanguagePreferences.load(context).code)
    }
    // Plain remember, so a configuration change resets this flag to false.
    val showLanguagePicker = remember { mutableStateOf(false) }
    val showSplash = rememberSaveable { mutableStateOf(true) }
    val currentLanguage = remember(selectedLanguageCode.value) {
        AppLanguage.fromCode(selectedLanguageCode.value)
    }
    val localizedStrings = remember(currentLanguage) {
        stringsForLanguage(currentLanguage)
    }

    CompositionLocalProvider(
        LocalAppLanguage provides currentLanguage,
        LocalAppStrings provides localizedStrings
    ) {

    // The Unit key runs the timer once per entry into composition. The timeout hides the splash
    // without setting the picker flag, so a signed-out user goes straight to sign-in.
    LaunchedEffect(Unit) {
        delay(4000)
        setShowSplash(showSplash, false)
    }

    TruckwalaRootContent(
        currentLanguage = currentLanguage,
        selectedLanguageCode = selectedLanguageCode,
        context = context,
        selectedRoleName = selectedRoleName,
        whatsappUpdates = whatsappUpdates,
        showLanguagePicker = showLanguagePicker,
        currentUser = currentUser,
        showSplash = showSplash,
    )
    } // end of CompositionLocalProvider block
}

/*
 * Picks what the app root shows from hoisted state holders. The signed-in user decides between the
 * sign-in screen and the signed-in shell, and separate flags add a language sheet and a splash
 * overlay. Callbacks write back into the same MutableState holders, so choosing a language, role
 * or WhatsApp setting recomposes this body. Box draws later children on top, so the splash,
 * declared last, covers everything until its completion callback clears its flag.
 */
// Body of the root composable: a full-screen box with the language picker, the portal
// sign-in screen or the signed-in shell, and the fading splash overlay.
@Composable
fun TruckwalaRootContent(
    currentLanguage: AppLanguage,
    selectedLanguageCode: MutableState<String>,
    context: Context,
    selectedRoleName: MutableState<String>,
    whatsappUpdates: MutableState<Boolean>,
    showLanguagePicker: MutableState<Boolean>,
    currentUser: State<FirebaseUser?>,
    showSplash: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        if (showLanguagePickerValue(showLanguagePicker)) {
            com.example.ui.components.LanguagePickerSheet(
                currentLanguage = currentLanguage,
                onSelectLanguage = { lang ->
                    setSelectedLanguageCode(selectedLanguageCode, lang.code)
                    com.example.ui.i18n.LanguagePreferences.save(context, lang)
                },
                onDismiss = { setShowLanguagePicker(showLanguagePicker, false) },
            )
        }

        val fbUser = currentUserValue(currentUser)
        if (fbUser == null) {
            // Uses the parsed role only if it may be chosen at sign-in; any other stored role is
            // shown as SHIPPER, while the shell below receives the parsed role without this
            // fallback.
            val parsedRole = PortalRole.fromApi(selectedRoleNameValue(selectedRoleName))
            val displayRole = if (parsedRole.selectableOnLogin) parsedRole else PortalRole.SHIPPER
            
            PortalAuthScreen(
                role = displayRole,
                whatsappUpdatesEnabled = whatsappUpdatesValue(whatsappUpdates),
                onRoleChanged = { setSelectedRoleName(selectedRoleName, it.apiValue) },
                onWhatsappChange = { setWhatsappUpdates(whatsappUpdates, it) },
                onLanguageClick = { setShowLanguagePicker(showLanguagePicker, true) },
                onBack = {},
            )
        } else {
            val uid = fbUser.uid
            // A trimmed display name wins; a blank one such as "  " becomes empty and falls
            // through, so a contact "+15550100" yields "Partner +15550100" and a contact without a
            // leading "+" yields "Truckwala Partner".
            val contact = formatDisplayContactFromFirebaseUser(fbUser.email, fbUser.phoneNumber)
            val displayName = fbUser.displayName?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (contact.startsWith("+")) "Partner $contact" else "Truckwala Partner"
                
            // Keying on uid makes Compose drop the shell's remembered state when another account
            // signs in, instead of reusing the previous user's state.
            key(uid) {
                TruckwalaAuthenticatedShell(
                    currentUserId = uid,
                    fallbackDisplayName = displayName,
                    fallbackEmail = contact,
                    photoUrl = fbUser.photoUrl?.toString(),
                    initialRole = PortalRole.fromApi(selectedRoleNameValue(selectedRoleName)),
                    initialWhatsappUpdates = whatsappUpdatesValue(whatsappUpdates),
                    onOpenLanguagePicker = { setShowLanguagePicker(showLanguagePicker, true) },
                )
            }
        }

        // When the flag turns false, the overlay fades out over 360 ms before leaving composition.
        AnimatedVisibility(
            visible = showSplashValue(showSplash),
            exit = fadeOut(animationSpec = tween(360)),
        ) {
            // Finishing the splash while signed out opens the language picker over sign-in.
            TruckwalaSplashScreen(
                onFinished = {
                    setShowSplash(showSplash, false)
                    if (currentUserValue(currentUser) == null) {
                        setShowLanguagePicker(showLanguagePicker, true)
                    }
                },
            )
        }
    }
}

// Accessors for the root's state holders; each reads or writes state.value.
private fun showLanguagePickerValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowLanguagePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSelectedLanguageCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentUserValue(state: State<FirebaseUser?>): FirebaseUser? = state.value

private fun selectedRoleNameValue(state: MutableState<String>): String = state.value

private fun setSelectedRoleName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun whatsappUpdatesValue(state: MutableState<Boolean>): Boolean = state.value

private fun setWhatsappUpdates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showSplashValue(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSplash(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


/*
 * Builds the signed-in screen for one user and keeps it in step with a TruckwalaViewModel. The
 * view model is created once per user id, from a Firestore-backed repository and the caller's
 * fallback values. Its many flows are collected with lifecycle awareness, and each UiState.Success
 * is unwrapped into a plain list that falls back to empty. Two gates return early, a suspended
 * account and maintenance mode, so nothing after them is composed while either one applies.
 * Otherwise the code draws the update dialog, the local sheets and dialogs, then the chrome, whose
 * content is picked by the active sub-screen first and by the selected tab second.
 */
// Signed-in shell: reads the view model state, derives the lists and flags, and lays out
// the gates, dialogs, sheets and the main content.
@Composable
private fun TruckwalaAuthenticatedShell(
    currentUserId: String,
    fallbackDisplayName: String,
    fallbackEmail: String,
    photoUrl: String?,
    initialRole: PortalRole,
    initialWhatsappUpdates: Boolean,
    onOpenLanguagePicker: () -> Unit
) {
    // This context is reused for the credential manager, cache cleaning, update preferences,
    // starting the Play activity and showing toasts.
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    
    // 1. Initialize ViewModel with stable presentation-layer injection
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new CredentialManager is made only when the context changes; every
    // sign-out path below passes this instance to signOutUser.
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // A new factory is built when any of these keys change. viewModel() only calls the factory
    // when no instance is stored under the key, though. A changed role or WhatsApp flag for the
    // same user id therefore does not rebuild an existing view model.
    val viewModelFactory = remember(currentUserId, fallbackDisplayName, fallbackEmail, initialRole, initialWhatsappUpdates) {
        viewModelFactory {
            initializer {
                // CreationExtras hold the Application when the owner supplies default extras, as
                // an activity does; without it, creation fails at once with an error.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    ?: error("APPLICATION_KEY missing from CreationExtras")
                // The Firestore database id comes from a string resource, so the named database
                // instance is chosen by the resource value and not by code.
                val firestoreDatabaseId = application.getString(R.string.firestore_database_id)
                val firestore = FirebaseFirestore.getInstance(firestoreDatabaseId)
                // The repository receives the application context instead of the composable's
                // context, so it does not keep the screen's context alive.
                val repository = TruckwalaRepository(
                    firestore = firestore,
                    applicationContext = application.applicationContext
                )
                // The constructor values are captured from the composable's parameters at creation
                // time; later recompositions with new values do not reach an existing instance.
                TruckwalaViewModel(
                    repository = repository,
                    currentUserId = currentUserId,
                    fallbackDisplayName = fallbackDisplayName,
                    fallbackEmail = fallbackEmail,
                    initialRole = initialRole,
                    initialWhatsappUpdates = initialWhatsappUpdates
                )
            }
        }
    }

    // Keying by currentUserId gives each signed-in user their own instance in the owner's
    // ViewModelStore, so a different user never sees the previous user's state.
    val viewModel: TruckwalaViewModel = viewModel(key = currentUserId, factory = viewModelFactory)

    // Each collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED; any
    // change recomposes this whole function.
    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    val activeSubScreen by viewModel.subScreen.collectAsStateWithLifecycle()
    // The initial scope is handed unchanged to ReportsExportScreen when the REPORTS sub-screen is
    // shown.
    val reportInitialScope by viewModel.reportInitialScope.collectAsStateWithLifecycle()
    // This trip code is matched against the trips list below to pick the active trip.
    val activeTripCode by viewModel.activeTripCode.collectAsStateWithLifecycle()
    // Drives the payout sheet of the POD screen; its callbacks set it back to false.
    val showPayoutSheet by viewModel.showPayoutSheet.collectAsStateWithLifecycle()

    // Access state values
    val isAdmin by viewModel.isAdmin.collectAsStateWithLifecycle()
    // A null preview role means an admin is viewing as themselves, which the account sheet uses to
    // offer the analysis screen.
    val previewRole by viewModel.previewRole.collectAsStateWithLifecycle()
    // The effective role, not the preview role, is what every screen receives as its role and
    // what the KYC banner is worded for.
    val effectiveRole by viewModel.effectiveRole.collectAsStateWithLifecycle()
    // The chrome receives the allowed tabs as they are, so which tabs appear is decided by the
    // view model.
    val allowedTabs by viewModel.allowedTabs.collectAsStateWithLifecycle()
    // The system config is read directly, not through UiState; its maintenance flag, version codes
    // and update text feed the gates and the update dialog.
    val systemConfigState by viewModel.systemConfigState.collectAsStateWithLifecycle()
    // The admin-facing states are passed as raw UiState to the admin console, so it can show
    // loading and error itself; some are also unwrapped below.
    val directoryState by viewModel.managedDirectoryState.collectAsStateWithLifecycle()
    val auditLogsState by viewModel.auditLogsState.collectAsStateWithLifecycle()
    val platformFeeLedgerState by viewModel.platformFeeLedgerState.collectAsStateWithLifecycle()
    // Filled and emptied through setInspectedUserId from the admin console callbacks.
    val inspectedUserTripsState by viewModel.inspectedUserTripsState.collectAsStateWithLifecycle()
    val isSubmittingBooking by viewModel.isSubmittingBooking.collectAsStateWithLifecycle()
    // The id of the load being submitted, passed through so the load board can mark that single
    // load as busy.
    val submittingLoadId by viewModel.submittingLoadId.collectAsStateWithLifecycle()
    val isProcessingWalletTx by viewModel.isProcessingWalletTx.collectAsStateWithLifecycle()
    val diagnosticReport by viewModel.diagnosticReport.collectAsStateWithLifecycle()
    val isRunningDiagnostic by viewModel.isRunningDiagnostic.collectAsStateWithLifecycle()

    // GPS state
    val trackableTripsState by viewModel.trackableTripsState.collectAsStateWithLifecycle()
    // The tracked trip, telemetry, broadcast and ping flags, status text and breadcrumbs are used
    // only by the live tracking tab.
    val activeTrackTrip by viewModel.activeTrackTrip.collectAsStateWithLifecycle()
    val liveTelemetryState by viewModel.liveTelemetryState.collectAsStateWithLifecycle()
    val isBroadcastingGps by viewModel.isBroadcastingGps.collectAsStateWithLifecycle()
    val isPingingGps by viewModel.isPingingGps.collectAsStateWithLifecycle()
    val gpsStatusMessage by viewModel.gpsStatusMessage.collectAsStateWithLifecycle()
    val gpsBreadcrumbs by viewModel.gpsBreadcrumbs.collectAsStateWithLifecycle()
    val profileState by viewModel.profileState.collectAsStateWithLifecycle()
    // The user's own KYC record, used for the derived status below and shown in the KYC screen.
    val ownKycState by viewModel.ownKycState.collectAsStateWithLifecycle()
    // The admin KYC queue is handed to the admin console as a raw UiState.
    val adminKycQueueState by viewModel.adminKycQueueState.collectAsStateWithLifecycle()
    // The alert and notification states are also passed raw to their screens, to derive their
    // loading and error flags.
    val whatsappAlertsState by viewModel.whatsappAlertsState.collectAsStateWithLifecycle()
    val emailNotificationsState by viewModel.emailNotificationsState.collectAsStateWithLifecycle()
    val isSubmittingKyc by viewModel.isSubmittingKyc.collectAsStateWithLifecycle()
    val isSavingWhatsApp by viewModel.isSavingWhatsApp.collectAsStateWithLifecycle()
    val isSavingEmailPrefs by viewModel.isSavingEmailPrefs.collectAsStateWithLifecycle()
    val marketplaceLoadsState by viewModel.marketplaceLoadsState.collectAsStateWithLifecycle()
    val tripsState by viewModel.tripsState.collectAsStateWithLifecycle()
    val bidsState by viewModel.bidsState.collectAsStateWithLifecycle()
    val loadsState by viewModel.loadsState.collectAsStateWithLifecycle()
    val returnTrucksState by viewModel.returnTrucksState.collectAsStateWithLifecycle()
    val fleetVehiclesState by viewModel.fleetVehiclesState.collectAsStateWithLifecycle()
    val fleetDriversState by viewModel.fleetDriversState.collectAsStateWithLifecycle()
    val walletTransactionsState by viewModel.walletTransactionsState.collectAsStateWithLifecycle()
    val userWalletRequestsState by viewModel.userWalletRequestsState.collectAsStateWithLifecycle()
    val adminWalletRequestsState by viewModel.adminWalletRequestsState.collectAsStateWithLifecycle()
    val adminRecoveryRequestsState by viewModel.adminRecoveryRequestsState.collectAsStateWithLifecycle()
    val isProcessingRecoveryAction by viewModel.isProcessingRecoveryAction.collectAsStateWithLifecycle()
    // While this is non-null, the KYC restriction dialog is drawn over everything below.
    val kycRestrictionNotice by viewModel.kycRestrictionNotice.collectAsStateWithLifecycle()

    // Extract actual collections from loaded UI states
    val profileRecord = (profileState as? UiState.Success)?.data
    // Null unless the KYC load succeeded, so loading and failure look the same here.
    val ownKycRecord = (ownKycState as? UiState.Success)?.data
    // The status prefers the user's own KYC record. Only when that record is missing does it parse
    // the profile's kycStatus, which may itself be null.
    val kycStatus = ownKycRecord?.let { KycStatus.fromApi(it.status) }
        ?: KycStatus.fromApi(profileRecord?.kycStatus)

    // Loading and Error both collapse to an empty list. Screens that must tell them apart also get
    // the raw state.
    val whatsappAlerts = (whatsappAlertsState as? UiState.Success)?.data ?: emptyList<WhatsAppAlertRecord>()
    val emailNotifications = (emailNotificationsState as? UiState.Success)?.data ?: emptyList<EmailNotificationRecord>()
    // Keyed on the list, so the count is redone only when the notifications change. For example, 3
    // notifications with 1 read give 2, which feeds both the chrome badge and the account sheet.
    val unreadEmailNotifications = remember(emailNotifications) {
        emailNotifications.count { !it.read }
    }

    // The same unwrap pattern applies to every list below: a non-success state yields an empty
    // list of the right type.
    val marketplaceLoads = (marketplaceLoadsState as? UiState.Success)?.data ?: emptyList<MarketplaceLoad>()
    val trips = (tripsState as? UiState.Success)?.data ?: emptyList<TripRecord>()
    val bids = (bidsState as? UiState.Success)?.data ?: emptyList<CarrierBid>()
    val loads = (loadsState as? UiState.Success)?.data ?: emptyList<LoadItem>()
    val returnTrucks = (returnTrucksState as? UiState.Success)?.data ?: emptyList<ReturnTruckPost>()
    val fleetVehicles = (fleetVehiclesState as? UiState.Success)?.data ?: emptyList<FleetVehicle>()
    val fleetDrivers = (fleetDriversState as? UiState.Success)?.data ?: emptyList<FleetDriver>()
    // Besides the wallet screen, these transactions are counted in the app analysis snapshot.
    val walletTransactions = (walletTransactionsState as? UiState.Success)?.data ?: emptyList<WalletTransaction>()
    val userWalletRequests = (userWalletRequestsState as? UiState.Success)?.data ?: emptyList<WalletApprovalRequest>()
    // The directory, audit log and fee ledger lists are unwrapped here, while the admin console is
    // given the raw states.
    val directory = (directoryState as? UiState.Success)?.data ?: emptyList<ManagedDirectoryUser>()
    val auditLogs = (auditLogsState as? UiState.Success)?.data ?: emptyList<AuditLogEntry>()
    val platformFeeLedger = (platformFeeLedgerState as? UiState.Success)?.data ?: emptyList<PlatformFeeLedgerEntry>()

    // The current language is passed to the chrome alongside the localized strings read above.
    val activeLanguage = LocalAppLanguage.current

    // --- DYNAMIC MAINTENANCE MODE REVIEWER OVERRIDE ---
    val previewMaintenanceScreenState = remember { mutableStateOf(false) }
    var previewMaintenanceScreen by previewMaintenanceScreenState
    // Applies only once the profile has loaded; a null profile skips this gate. Admins are never
    // blocked by suspension.
    if (profileRecord?.accountStatus == "SUSPENDED" && !isAdmin) {
        // Blank profile fields fall back to the values the caller passed in.
        val displayName = profileRecord.displayName.ifBlank { fallbackDisplayName }
        val email = profileRecord.email.ifBlank { fallbackEmail }
        com.example.ui.components.SuspendedAccountScreen(
            displayName = displayName,
            email = email,
            onSignOut = {
                signOutUser(credentialManager, scope)
            }
        )
        // The early return means no state, effect or overlay declared below is composed while the
        // account is suspended, including the snackbar collector.
        return
    }

    // Non-admins are blocked during maintenance; admins only see the gate while previewing it
    if (systemConfigState.maintenanceMode && !isAdmin || isAdmin && previewMaintenanceScreen) {
        // Since && binds tighter than ||, the gate reads as (maintenance and not admin) or (admin
        // and previewing). An admin with maintenance on but no preview passes through. The
        // arguments are positional: preview flag, exit-preview action, then sign-out.
        com.example.ui.components.MaintenanceModeScreen(
            systemConfigState,
            profileRecord?.displayName?.ifBlank { fallbackDisplayName } ?: fallbackDisplayName,
            profileRecord?.email?.ifBlank { fallbackEmail } ?: fallbackEmail,
            isAdmin && previewMaintenanceScreen,
            { previewMaintenanceScreen = false },
            { signOutUser(credentialManager, scope) }
        )
        // As with the suspended gate, everything below is skipped while maintenance applies.
        return
    }

    // Derived active trip
    val activeTrip = remember(trips, activeTripCode) {
        // The trip whose code matches wins, otherwise the first trip, otherwise null. For example,
        // a code of B with trips [A, B] gives B, an unknown code gives A, and an empty list gives
        // null.
        trips.firstOrNull { it.tripCode == activeTripCode } ?: trips.firstOrNull()
    }

    val openBidsCount = remember(bids) {
        // Only bids whose status is OPEN or COUNTERED are counted; the count goes to the bids tab
        // badge.
        bids.count { it.status == "OPEN" || it.status == "COUNTERED" }
    }

    // Remembered for the life of this composition and fed by the snackbar collector further down.
    val snackbarHostState = remember { SnackbarHostState() }
    // These sheet and dialog flags are local UI state; each overlay below clears its own flag on
    // dismissal.
    val showAccountSheetState = remember { mutableStateOf(false) }
    var showAccountSheet by showAccountSheetState
    var showCacheCleanerSheet by remember { mutableStateOf(false) }
    var showChangePasswordDialog by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs each time this point enters composition. If a gate later
        // shows and then clears, it runs again.
        AppCacheCleaner.autoCleanStaleTempFilesIfEnabled(context)
    }

    // --- GOOGLE PLAY IN-APP UPDATES STATE TRACKER ---
    val showNotificationsSheetState = remember { mutableStateOf(false) }
    var showNotificationsSheet by showNotificationsSheetState

    // The installed version code is compared against the system config, and the name is only
    // displayed.
    val installedVersionCode = 1
    val installedVersionName = "1.0"
    
    // A popup is considered only when hasNewAppUpdate is true, whatever the other flags say.
    val hasNewAppUpdate = systemConfigState.hasNewerAppVersion(installedVersionCode)
    // A mandatory update is shown even after a dismissal, but only for non-admins.
    val isMandatoryUpdate = systemConfigState.requiresMandatoryUpdate(installedVersionCode)
    
    // Last update version the user dismissed, kept across launches
    var dismissedUpdateVersionCode by remember {
        // Read from preferences once, when first remembered. After that the in-memory value and
        // the stored value are both updated by the dialog's Later action.
        mutableStateOf(
            AppUpdatePreferences.getDismissedVersionCode(context)
        )
    }
    
    // Manual verification overlay trigger
    val manualShowUpdateDialogState = remember { mutableStateOf(false) }
    var manualShowUpdateDialog by manualShowUpdateDialogState

    // The update popup shows for a newer version unless it was already dismissed;
    // mandatory updates are not forced on admins.
    val shouldShowAutomaticUpdatePopup = hasNewAppUpdate && (
        isMandatoryUpdate && !isAdmin ||
        manualShowUpdateDialog ||
        dismissedUpdateVersionCode < systemConfigState.latestVersionCode
    )

    // Keyed on the view model, so the collector restarts for a new user's instance. showSnackbar
    // suspends until each message is dismissed, so messages appear one after another in order.
    LaunchedEffect(viewModel) {
        viewModel.snackbarMessages.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // The popup shows only when hasNewAppUpdate is true and at least one of these holds: mandatory
    // for a non-admin, opened by hand, or not yet dismissed. For example, with a latest code of 5
    // and a dismissed code of 5 it stays hidden; with a dismissed code of 4 it shows.
    if (shouldShowAutomaticUpdatePopup) {
        // The Later action stores latestVersionCode as dismissed, both in state and in
        // preferences, and clears the manual flag. The popup then stays hidden across launches
        // until a higher code arrives.
        com.example.ui.components.AppUpdateLaunchDialog(
            config = systemConfigState,
            installedVersionCode = installedVersionCode,
            installedVersionName = installedVersionName,
            isMandatory = isMandatoryUpdate,
            allowAdminBypass = isAdmin,
            onUpdateNow = {
                try {
                    // A blank updateDownloadUrl falls back to the store listing built from this
                    // app's package name.
                    val playUrl = systemConfigState.updateDownloadUrl.ifBlank {
                        "https://play.google.com/store/apps/details?id=${context.packageName}"
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not
                    // an activity.
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(playUrl)).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // startActivity throws when no app can handle the intent; the catch turns that
                    // into a toast instead of a crash.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // The failure reaches the user only through the view model's toast and does
                    // not change the dialog state.
                    viewModel.showToast("Failed to start update: ${e.localizedMessage}")
                }
            },
            onDismissLater = {
                val code = systemConfigState.latestVersionCode
                dismissedUpdateVersionCode = code
                manualShowUpdateDialog = false
                AppUpdatePreferences.dismissVersionCode(context, code)
            }
        )
    }

    // Account sheet
    if (showAccountSheet) {
        // The arguments are positional, so their order must match the sheet's parameter list. Each
        // navigation callback closes the sheet before it navigates.
        com.example.ui.components.AccountProfileSheet(
            profileRecord,
            effectiveRole,
            isAdmin,
            fallbackDisplayName,
            fallbackEmail,
            diagnosticReport,
            isRunningDiagnostic,
            { enabled -> viewModel.updateWhatsappPreference(profileRecord, enabled) },
            { enabled -> viewModel.toggleEmailNotificationsQuick(enabled) },
            {
                // Closing first means the sheet is not left open over the sub-screen that opens
                // next.
                showAccountSheet = false
                viewModel.openEmailNotificationsScreen()
            },
            unreadEmailNotifications,
            {
                // The same close-then-navigate order is kept for WhatsApp alerts, KYC, wallet and
                // reports.
                showAccountSheet = false
                viewModel.openWhatsAppAlertsScreen()
            },
            {
                showAccountSheet = false
                viewModel.openKycScreen()
            },
            {
                showAccountSheet = false
                viewModel.openSubScreen(SubScreen.WALLET)
            },
            {
                showAccountSheet = false
                viewModel.openSubScreen(SubScreen.REPORTS)
            },
            // Super admin viewing as itself, not previewing another role
            isAdmin && previewRole == null,
            {
                viewModel.openSubScreen(SubScreen.APP_ANALYSIS)
                showAccountSheet = false
            },
            { viewModel.runDuplicacyDiagnostic() },
            {
                showAccountSheet = false
                // The cache cleaner replaces the account sheet, since only one of the two flags
                // stays true.
                showCacheCleanerSheet = true
            },
            {
                showAccountSheet = false
                // Language selection is handed back to the caller through onOpenLanguagePicker.
                onOpenLanguagePicker()
            },
            {
                showAccountSheet = false
                showChangePasswordDialog = true
            },
            {
                showAccountSheet = false
                viewModel.openSubScreen(SubScreen.TAX_INVOICE)
            },
            {
                showAccountSheet = false
                // Signing out uses the same credential manager and scope as the gates above.
                signOutUser(credentialManager, scope)
            },
            { showAccountSheet = false }
        ) {
            // The admin row (the sheet's last parameter) closes the sheet and opens the admin tab.
            closeAccountSheetAndOpenAdmin(viewModel, showAccountSheetState)
        }
    }

    // Storage & Cache Cleaner Manager Sheet overlay
    if (showCacheCleanerSheet) {
        // Messages from the cleaner are routed through the view model's toast.
        com.example.ui.components.StorageCacheCleanerSheet(
            onShowToast = ShowToast(viewModel),
            onDismiss = { showCacheCleanerSheet = false }
        )
    }

    // Change Password Dialog overlay
    if (showChangePasswordDialog) {
        // The dialog changes the password itself; on success it closes and its message is shown
        // as a toast.
        com.example.ui.components.ChangePasswordDialog(
            email = profileRecord?.email?.ifBlank { fallbackEmail } ?: fallbackEmail,
            onDismiss = { showChangePasswordDialog = false },
            onPasswordChanged = { message ->
                showChangePasswordDialog = false
                viewModel.showToast(message)
            }
        )
    }

    // Notifications Sheet (Includes Email & WhatsApp cards, Google Play Update Center)
    if (showNotificationsSheet) {
        // Without trips, a fixed trip code literal is shown. Opening the Play form sets the manual
        // flag, which brings the update popup back even after a dismissal, but only while
        // hasNewAppUpdate is true. Clearing notifications here only hides the sheet.
        com.example.ui.components.NotificationsSheet(
                activeTripCode = activeTrip?.tripCode ?: "#TW-8842",
                hasNewAppUpdate = hasNewAppUpdate,
                latestVersionName = systemConfigState.latestVersionName,
                releaseTitle = systemConfigState.updateTitle,
                releaseNotes = systemConfigState.updateReleaseNotes,
                onOpenUpdateDialog = { manualShowUpdateDialog = true },
                emailNotifications = emailNotifications,
                onOpenEmailInbox = { viewModel.openEmailNotificationsScreen() },
                onMarkEmailRead = { notifId -> viewModel.markEmailNotificationRead(notifId) },
                onOpenTripTracking = { 
                    viewModel.selectTab(MainTab.LIVE_TRACK)
                },
                onViewPod = {
                    viewModel.selectTab(MainTab.LIVE_TRACK)
                    viewModel.openSubScreen(SubScreen.TRIP_POD)
                },
                onViewAlerts = {
                    viewModel.openWhatsAppAlertsScreen()
                },
                onClearNotifications = { showNotificationsSheet = false }
            )
    }

    // The dialog stays as long as the view model's notice is non-null; both actions are delegated
    // to the view model.
    kycRestrictionNotice?.let { notice ->
        com.example.ui.components.KycRestrictionDialog(
            notice = notice,
            onVerifyKycNow = OpenKycScreenAction(viewModel),
            onDismiss = { viewModel.dismissKycRestriction() }
        )
    }

    // Granular topbar subtitles! Localized!
    val topSubtitle = when (activeSubScreen) {
        // This when is an expression without an else, so a new SubScreen value must be added here
        // and in the content switch below.
        SubScreen.TRIP_POD -> strings.subLiveTrack
        SubScreen.TAX_INVOICE -> strings.subLiveTrack
        SubScreen.REPORTS -> strings.subReports
        SubScreen.FLEET_MANAGEMENT -> strings.subFleet
        SubScreen.WALLET -> strings.subWallet
        SubScreen.KYC_VERIFICATION -> "KYC & FRAUD SAFETY"
        SubScreen.WHATSAPP_ALERTS -> "WHATSAPP ALERTS"
        SubScreen.EMAIL_NOTIFICATIONS -> "AUTO EMAIL ALERTS"
        SubScreen.APP_ANALYSIS -> "APP ANALYSIS · PDF"
        // With no sub-screen open, the subtitle follows the selected tab.
        SubScreen.NONE -> com.example.ui.i18n.localizedSubtitle(selectedTab, strings)
    }

    // The scaffold reads the real width from BoxWithConstraints, so the bottom bar or the
    // navigation rail follows the screen the shell is drawn on. The values it reads later go to
    // it as State holders that follow this composition.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        TruckwalaAuthenticatedShellScaffold(
            topSubtitle = topSubtitle,
            photoUrl = photoUrl.orEmpty(),
            profile = profileRecord,
            fallbackDisplayName = fallbackDisplayName,
            hasNewAppUpdate = hasNewAppUpdate,
            unreadEmailCount = unreadEmailNotifications,
            onOpenLanguagePicker = onOpenLanguagePicker,
            viewModel = viewModel,
            installedVersionName = installedVersionName,
            isMandatoryUpdate = isMandatoryUpdate,
            context = context,
            systemConfig = rememberUpdatedState(systemConfigState),
            currentKycStatus = kycStatus,
            isAdmin = rememberUpdatedState(isAdmin),
            showNotificationsSheet = showNotificationsSheetState,
            showAccountSheet = showAccountSheetState,
            previewMaintenanceScreen = previewMaintenanceScreenState,
            previewRole = rememberUpdatedState(previewRole),
            manualShowUpdateDialog = manualShowUpdateDialogState,
            subScreen = rememberUpdatedState(activeSubScreen),
            effectiveRole = rememberUpdatedState(effectiveRole),
            openBidsCount = openBidsCount,
            trips = trips,
            allowedTabs = rememberUpdatedState(allowedTabs),
            selectedTab = rememberUpdatedState(selectedTab),
            snackbarHostState = snackbarHostState,
            activeTrip = activeTrip,
            ownKyc = ownKycRecord,
            whatsappAlerts = whatsappAlerts,
            fallbackEmail = fallbackEmail,
            emailNotifications = emailNotifications,
            marketplaceBookings = marketplaceLoads,
            bids = bids,
            loads = loads,
            returnTrucks = returnTrucks,
            directory = directory,
            auditLogs = auditLogs,
            activeLanguage = activeLanguage,
            fleetVehicles = fleetVehicles,
            fleetDrivers = fleetDrivers,
            walletTransactions = walletTransactions,
            platformFeeLedger = platformFeeLedger,
            userWalletRequests = userWalletRequests,
            currentUserId = currentUserId,
            tripsState = rememberUpdatedState(tripsState),
            bidsState = rememberUpdatedState(bidsState),
            loadsState = rememberUpdatedState(loadsState),
            showPayoutSheet = rememberUpdatedState(showPayoutSheet),
            activeTrackTrip = rememberUpdatedState(activeTrackTrip),
            isSubmittingKyc = rememberUpdatedState(isSubmittingKyc),
            liveTelemetry = rememberUpdatedState(liveTelemetryState),
            isSavingWhatsApp = rememberUpdatedState(isSavingWhatsApp),
            isSavingEmailPrefs = rememberUpdatedState(isSavingEmailPrefs),
            reportInitialScope = rememberUpdatedState(reportInitialScope),
            isProcessingWalletTx = rememberUpdatedState(isProcessingWalletTx),
            isSubmittingBooking = rememberUpdatedState(isSubmittingBooking),
            trackableTrips = rememberUpdatedState(trackableTripsState),
            isBroadcastingGps = rememberUpdatedState(isBroadcastingGps),
            isPingingGps = rememberUpdatedState(isPingingGps),
            gpsStatusMessage = rememberUpdatedState(gpsStatusMessage),
            gpsBreadcrumbs = rememberUpdatedState(gpsBreadcrumbs),
            submittingLoadId = rememberUpdatedState(submittingLoadId),
            directoryState = rememberUpdatedState(directoryState),
            marketplaceLoadsState = rememberUpdatedState(marketplaceLoadsState),
            adminKycQueueState = rememberUpdatedState(adminKycQueueState),
            adminWalletRequestsState = rememberUpdatedState(adminWalletRequestsState),
            adminRecoveryRequestsState = rememberUpdatedState(adminRecoveryRequestsState),
            isProcessingRecoveryAction = rememberUpdatedState(isProcessingRecoveryAction),
            platformFeeLedgerState = rememberUpdatedState(platformFeeLedgerState),
            auditLogsState = rememberUpdatedState(auditLogsState),
            inspectedUserTripsState = rememberUpdatedState(inspectedUserTripsState),
            diagnosticReport = rememberUpdatedState(diagnosticReport),
            isRunningDiagnostic = rememberUpdatedState(isRunningDiagnostic)
        )
    }
}

/*
 * Lays out the signed-in app shell inside a width-aware box: a scaffold whose top bar, bottom bar,
 * snackbar host and body are each built by a separate composable helper, with the caller's state
 * threaded straight through. The one layout decision made here, whether the width counts as
 * expanded, is computed once and given to both the bottom bar and the body so they agree on a
 * single layout. Small private helpers pair a MutableState<Boolean> with a follow-up action,
 * always writing false through that state first and only then running the navigation, picker,
 * toast or sign-out step. Values arrive as plain snapshots where a child only reads them now, and
 * as State or MutableState where it must read later or write back.
 */
/**
 * Hands the account sheet state and false to writeShowAccountSheet before calling
 * onOpenLanguagePicker, so that state change is issued before the picker callback runs.
 */
private fun closeAccountSheetAndOpenLanguagePicker(
    onOpenLanguagePicker: () -> Unit,
    showAccountSheet: MutableState<Boolean>
) {
    writeShowAccountSheet(showAccountSheet, false)
    onOpenLanguagePicker()
}

/**
 * Follows the same order as the language helper: the account sheet state gets false first, then
 * the view model is asked to select MainTab.ADMIN.
 */
private fun closeAccountSheetAndOpenAdmin(
    viewModel: TruckwalaViewModel,
    showAccountSheet: MutableState<Boolean>
) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.selectTab(MainTab.ADMIN)
}

/**
 * Passes the coroutine scope through to signOutUser together with the credential manager; the
 * account sheet state is set through writeShowAccountSheet before sign-out starts.
 */
private fun closeAccountSheetAndSignOut(
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    showAccountSheet: MutableState<Boolean>
) {
    writeShowAccountSheet(showAccountSheet, false)
    signOutUser(credentialManager, scope)
}

/**
 * Works on the change-password dialog state rather than the account sheet, passing false to
 * writeShowChangePasswordDialog, then forwards message unchanged to viewModel.showToast.
 */
private fun closeChangePasswordDialogAndShowToast(
    viewModel: TruckwalaViewModel,
    showChangePasswordDialog: MutableState<Boolean>,
    message: String
) {
    writeShowChangePasswordDialog(showChangePasswordDialog, false)
    viewModel.showToast(message)
}

/**
 * Builds the shell from the receiver's maxWidth plus a long parameter list in which several data
 * sets appear twice, once as a snapshot such as trips and once as a State such as tripsState, each
 * handed to the helper that needs that form. Every helper call lists exactly the values it uses,
 * so a new value must be added both here and to the matching call. With a maxWidth of 600dp
 * isExpanded is false; at exactly 840dp it is true, because the comparison is inclusive.
 */
@Composable
fun BoxWithConstraintsScope.TruckwalaAuthenticatedShellScaffold(
    topSubtitle: String,
    photoUrl: String,
    profile: UserProfile?,
    fallbackDisplayName: String,
    hasNewAppUpdate: Boolean,
    unreadEmailCount: Int,
    onOpenLanguagePicker: () -> Unit,
    viewModel: TruckwalaViewModel,
    installedVersionName: String,
    isMandatoryUpdate: Boolean,
    context: Context,
    systemConfig: State<SystemConfig>,
    currentKycStatus: KycStatus,
    isAdmin: State<Boolean>,
    showNotificationsSheet: MutableState<Boolean>,
    showAccountSheet: MutableState<Boolean>,
    previewMaintenanceScreen: MutableState<Boolean>,
    previewRole: State<PortalRole?>,
    manualShowUpdateDialog: MutableState<Boolean>,
    subScreen: State<SubScreen>,
    effectiveRole: State<PortalRole>,
    openBidsCount: Int,
    trips: List<TripRecord>,
    allowedTabs: State<List<MainTab>>,
    selectedTab: State<MainTab>,
    snackbarHostState: SnackbarHostState,
    activeTrip: TripRecord?,
    ownKyc: KycVerificationRecord?,
    whatsappAlerts: List<WhatsAppAlertRecord>,
    fallbackEmail: String,
    emailNotifications: List<EmailNotificationRecord>,
    marketplaceBookings: List<MarketplaceLoad>,
    bids: List<CarrierBid>,
    loads: List<LoadItem>,
    returnTrucks: List<ReturnTruckPost>,
    directory: List<ManagedDirectoryUser>,
    auditLogs: List<AuditLogEntry>,
    activeLanguage: AppLanguage,
    fleetVehicles: List<FleetVehicle>,
    fleetDrivers: List<FleetDriver>,
    walletTransactions: List<WalletTransaction>,
    platformFeeLedger: List<PlatformFeeLedgerEntry>,
    userWalletRequests: List<WalletApprovalRequest>,
    currentUserId: String,
    tripsState: State<UiState<List<TripRecord>>>,
    bidsState: State<UiState<List<CarrierBid>>>,
    loadsState: State<UiState<List<LoadItem>>>,
    showPayoutSheet: State<Boolean>,
    activeTrackTrip: State<TripRecord?>,
    isSubmittingKyc: State<Boolean>,
    liveTelemetry: State<LiveVehicleTelemetry?>,
    isSavingWhatsApp: State<Boolean>,
    isSavingEmailPrefs: State<Boolean>,
    reportInitialScope: State<ReportUserScope?>,
    isProcessingWalletTx: State<Boolean>,
    isSubmittingBooking: State<Boolean>,
    trackableTrips: State<List<TripRecord>>,
    isBroadcastingGps: State<Boolean>,
    isPingingGps: State<Boolean>,
    gpsStatusMessage: State<String?>,
    gpsBreadcrumbs: State<List<Pair<Double, Double>>>,
    submittingLoadId: State<String?>,
    directoryState: State<UiState<List<ManagedDirectoryUser>>>,
    marketplaceLoadsState: State<UiState<List<MarketplaceLoad>>>,
    adminKycQueueState: State<UiState<List<KycVerificationRecord>>>,
    adminWalletRequestsState: State<UiState<List<WalletApprovalRequest>>>,
    adminRecoveryRequestsState: State<UiState<List<PasswordRecoveryRequest>>>,
    isProcessingRecoveryAction: State<Boolean>,
    platformFeeLedgerState: State<UiState<List<PlatformFeeLedgerEntry>>>,
    auditLogsState: State<UiState<List<AuditLogEntry>>>,
    inspectedUserTripsState: State<UiState<List<TripRecord>>>,
    diagnosticReport: State<DuplicacyDiagnosticReport?>,
    isRunningDiagnostic: State<Boolean>
) {
    // Widths of 840dp and more use the expanded layout
    val isExpanded = maxWidth >= 840.dp
    // The snackbar host shows messages posted to snackbarHostState, and appCanvasBg fills the area
    // behind the bars. The scaffold's paddingValues go last to the body helper so the body can
    // keep clear of the top and bottom bars.
    Scaffold(
        topBar = {
            TruckwalaAuthenticatedShellTopArea(
                topSubtitle, photoUrl, profile, fallbackDisplayName, hasNewAppUpdate,
                unreadEmailCount, onOpenLanguagePicker, viewModel, installedVersionName,
                isMandatoryUpdate, context, systemConfig, currentKycStatus, isAdmin,
                showNotificationsSheet, showAccountSheet, previewMaintenanceScreen,
                previewRole, manualShowUpdateDialog, subScreen, effectiveRole
            )
        },
        bottomBar = {
            TruckwalaAuthenticatedShellBottomBar(
                isExpanded, openBidsCount, trips, viewModel, allowedTabs, selectedTab
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = appCanvasBg
    ) { paddingValues ->
        TruckwalaAuthenticatedShellContent(
            isExpanded, openBidsCount, viewModel, allowedTabs, selectedTab, activeTrip,
            profile, ownKyc, whatsappAlerts, fallbackEmail, emailNotifications, trips,
            marketplaceBookings, fallbackDisplayName, bids, loads, returnTrucks,
            directory, auditLogs, activeLanguage, fleetVehicles, fleetDrivers,
            walletTransactions, platformFeeLedger, userWalletRequests, currentKycStatus,
            context, currentUserId, tripsState, bidsState, loadsState, subScreen,
            systemConfig, showPayoutSheet, activeTrackTrip, effectiveRole, isAdmin,
            isSubmittingKyc, liveTelemetry, isSavingWhatsApp, isSavingEmailPrefs,
            reportInitialScope, previewRole, isProcessingWalletTx, isSubmittingBooking,
            trackableTrips, isBroadcastingGps, isPingingGps, gpsStatusMessage,
            gpsBreadcrumbs, submittingLoadId, directoryState, marketplaceLoadsState,
            adminKycQueueState, adminWalletRequestsState, adminRecoveryRequestsState,
            isProcessingRecoveryAction, platformFeeLedgerState, auditLogsState,
            inspectedUserTripsState, previewMaintenanceScreen, diagnosticReport,
            isRunningDiagnostic, paddingValues
        )
    }
}

/*
 * Provides private helpers that unwrap Compose `State` and `MutableState` holders, and the click
 * handlers that run from the shell's update dialog and account sheet. The read helpers return the
 * holder's current value. The write helpers assign a new value to a `MutableState` flag or number.
 * The handlers combine these helpers with `TruckwalaViewModel` calls. For example, update actions
 * read `SystemConfig` at click time, while account actions close the sheet and then ask the view
 * model to navigate. No state lives in this file: every holder is passed in by the caller.
 */
// Small helpers that read and write the Compose state delegates used by the
// authenticated shell, plus the click handlers that run from its menus and dialogs.

private fun readSelectedTab(state: State<MainTab>): MainTab = state.value

/**
 * Each read helper returns `state.value` at the moment it is called. When called during
 * composition, Compose tracks the read, so the caller recomposes when the value changes. When
 * called from a handler, it yields the value current at click time rather than one captured
 * earlier.
 */
private fun readSubScreen(state: State<SubScreen>): SubScreen = state.value

private fun readReportInitialScope(state: State<ReportUserScope?>): ReportUserScope? = state.value

private fun readActiveTripCode(state: State<String>): String = state.value

private fun readShowPayoutSheet(state: State<Boolean>): Boolean = state.value

private fun readIsAdmin(state: State<Boolean>): Boolean = state.value

private fun readPreviewRole(state: State<PortalRole?>): PortalRole? = state.value

private fun readEffectiveRole(state: State<PortalRole>): PortalRole = state.value

private fun readAllowedTabs(state: State<List<MainTab>>): List<MainTab> = state.value

private fun readSystemConfig(state: State<SystemConfig>): SystemConfig = state.value

/**
 * `UiState` readers hand back the wrapper as is. Telling loading, error and loaded data apart is
 * left to whoever consumes it.
 */
private fun readDirectoryState(state: State<UiState<List<ManagedDirectoryUser>>>): UiState<List<ManagedDirectoryUser>> = state.value

private fun readAuditLogsState(state: State<UiState<List<AuditLogEntry>>>): UiState<List<AuditLogEntry>> = state.value

private fun readPlatformFeeLedgerState(state: State<UiState<List<PlatformFeeLedgerEntry>>>): UiState<List<PlatformFeeLedgerEntry>> = state.value

private fun readInspectedUserTripsState(state: State<UiState<List<TripRecord>>>): UiState<List<TripRecord>> = state.value

private fun readIsSubmittingBooking(state: State<Boolean>): Boolean = state.value

private fun readSubmittingLoadId(state: State<String?>): String? = state.value

private fun readIsProcessingWalletTx(state: State<Boolean>): Boolean = state.value

private fun readDiagnosticReport(state: State<DuplicacyDiagnosticReport?>): DuplicacyDiagnosticReport? = state.value

private fun readIsRunningDiagnostic(state: State<Boolean>): Boolean = state.value

private fun readTrackableTrips(state: State<List<TripRecord>>): List<TripRecord> = state.value

private fun readActiveTrackTrip(state: State<TripRecord?>): TripRecord? = state.value

private fun readLiveTelemetry(state: State<LiveVehicleTelemetry?>): LiveVehicleTelemetry? = state.value

private fun readIsBroadcastingGps(state: State<Boolean>): Boolean = state.value

private fun readIsPingingGps(state: State<Boolean>): Boolean = state.value

private fun readGpsStatusMessage(state: State<String?>): String? = state.value

/**
 * Each breadcrumb is a pair of doubles returned in list order. This helper applies no filtering,
 * sorting or size limit.
 */
private fun readGpsBreadcrumbs(state: State<List<Pair<Double, Double>>>): List<Pair<Double, Double>> = state.value

private fun readProfileState(state: State<UiState<UserProfile>>): UiState<UserProfile> = state.value

private fun readOwnKycState(state: State<UiState<KycVerificationRecord?>>): UiState<KycVerificationRecord?> = state.value

private fun readAdminKycQueueState(state: State<UiState<List<KycVerificationRecord>>>): UiState<List<KycVerificationRecord>> = state.value

private fun readWhatsappAlertsState(state: State<UiState<List<WhatsAppAlertRecord>>>): UiState<List<WhatsAppAlertRecord>> = state.value

private fun readEmailNotificationsState(state: State<UiState<List<EmailNotificationRecord>>>): UiState<List<EmailNotificationRecord>> = state.value

private fun readIsSubmittingKyc(state: State<Boolean>): Boolean = state.value

private fun readIsSavingWhatsApp(state: State<Boolean>): Boolean = state.value

private fun readIsSavingEmailPrefs(state: State<Boolean>): Boolean = state.value

private fun readMarketplaceLoadsState(state: State<UiState<List<MarketplaceLoad>>>): UiState<List<MarketplaceLoad>> = state.value

private fun readTripsState(state: State<UiState<List<TripRecord>>>): UiState<List<TripRecord>> = state.value

private fun readBidsState(state: State<UiState<List<CarrierBid>>>): UiState<List<CarrierBid>> = state.value

private fun readLoadsState(state: State<UiState<List<LoadItem>>>): UiState<List<LoadItem>> = state.value

private fun readReturnTrucksState(state: State<UiState<List<ReturnTruckPost>>>): UiState<List<ReturnTruckPost>> = state.value

private fun readFleetVehiclesState(state: State<UiState<List<FleetVehicle>>>): UiState<List<FleetVehicle>> = state.value

private fun readFleetDriversState(state: State<UiState<List<FleetDriver>>>): UiState<List<FleetDriver>> = state.value

private fun readWalletTransactionsState(state: State<UiState<List<WalletTransaction>>>): UiState<List<WalletTransaction>> = state.value

private fun readUserWalletRequestsState(state: State<UiState<List<WalletApprovalRequest>>>): UiState<List<WalletApprovalRequest>> = state.value

private fun readAdminWalletRequestsState(state: State<UiState<List<WalletApprovalRequest>>>): UiState<List<WalletApprovalRequest>> = state.value

private fun readAdminRecoveryRequestsState(state: State<UiState<List<PasswordRecoveryRequest>>>): UiState<List<PasswordRecoveryRequest>> = state.value

private fun readIsProcessingRecoveryAction(state: State<Boolean>): Boolean = state.value

private fun readKycRestrictionNotice(state: State<KycRestrictionNotice?>): KycRestrictionNotice? = state.value

/**
 * This reader and the flag readers below it take `MutableState` because each one is paired with a
 * writer that changes the same holder.
 */
private fun readPreviewMaintenanceScreen(state: MutableState<Boolean>): Boolean = state.value

private fun writePreviewMaintenanceScreen(state: MutableState<Boolean>, value: Boolean) {
    // The writers assign without checking the old value. Writing `false` to a flag that is already
    // `false` therefore leaves it unchanged and raises no error.
    state.value = value
}

private fun readShowAccountSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAccountSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowCacheCleanerSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowCacheCleanerSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowChangePasswordDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowChangePasswordDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowNotificationsSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowNotificationsSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This number is only written here by `onDismissUpdate`, which stores the config's
 * `latestVersionCode` when the user dismisses the update prompt.
 */
private fun readDismissedUpdateVersionCode(state: MutableState<Int>): Int = state.value

private fun writeDismissedUpdateVersionCode(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * This flag is cleared by `onDismissUpdate`. Nothing in this file sets it to `true`.
 */
private fun readManualShowUpdateDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeManualShowUpdateDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This handler tries to open the configured download link and reports failure only through a
 * toast. It changes no dialog flag, so whatever dialog is showing stays open in both outcomes.
 */
private fun onOpenUpdateLink(
    context: Context,
    viewModel: TruckwalaViewModel,
    systemConfig: State<SystemConfig>
) {
    // The URL is read from the config at click time. A config change made after the dialog
    // appeared is therefore used. `openAppUpdateUrl` reports success as a `Boolean`.
    val opened = openAppUpdateUrl(context, readSystemConfig(systemConfig).updateDownloadUrl)
    if (!opened) {
        // This is the only failure path: a toast on the view model, with no retry and no fallback
        // link.
        viewModel.showToast("Unable to open update link on this device.")
    }
}

// Remembers the dismissed version both in memory and in preferences, then closes the dialog.
private fun onDismissUpdate(
    context: Context,
    systemConfig: State<SystemConfig>,
    dismissedUpdateVersionCode: MutableState<Int>,
    manualShowUpdateDialog: MutableState<Boolean>
) {
    // Worked example: if `latestVersionCode` is 42, the in-memory value becomes 42, 42 is passed
    // to `AppUpdatePreferences.dismissVersionCode`, and the manual flag becomes `false`. A later
    // config with a higher code carries a different number than the one dismissed.
    val latestInt = readSystemConfig(systemConfig).latestVersionCode
    // The in-memory holder is written first, so the running composition sees the dismissal without
    // waiting on anything read back from preferences.
    writeDismissedUpdateVersionCode(dismissedUpdateVersionCode, latestInt)
    // The same code goes to `AppUpdatePreferences` together with `context`. This keeps the stored
    // dismissal equal to the in-memory one.
    AppUpdatePreferences.dismissVersionCode(context, latestInt)
    // The manual flag is cleared last, so a dialog that was opened by hand also closes after the
    // dismissal is recorded.
    writeManualShowUpdateDialog(manualShowUpdateDialog, false)
}

/**
 * All account-sheet handlers follow the same order: hide the sheet, then call one view-model
 * navigation method. The sheet is therefore not left open over the screen the view model switches
 * to. This one targets email notification settings.
 */
private fun onAccountOpenEmailNotifications(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openEmailNotificationsScreen()
}

/**
 * Same close-then-navigate order, targeting the KYC screen.
 */
private fun onAccountOpenKyc(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openKycScreen()
}

/**
 * Same order, targeting WhatsApp alert settings. The sheet flag is cleared even if the view
 * model's navigation has no visible effect.
 */
private fun onAccountOpenWhatsAppAlerts(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openWhatsAppAlertsScreen()
}

/**
 * Same order, targeting the wallet screen. Only `showAccountSheet` is touched; the other sheet and
 * dialog flags keep their values.
 */
private fun onAccountOpenWallet(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openWalletScreen()
}

/**
 * Same order, targeting the reports screen. The report scope is not set here.
 */
private fun onAccountOpenReports(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openReportsScreen()
}

/**
 * Same order, targeting the app analysis screen. A new account action added here should also clear
 * the sheet before navigating, to match the other handlers.
 */
private fun onAccountOpenAppAnalysis(viewModel: TruckwalaViewModel, showAccountSheet: MutableState<Boolean>) {
    writeShowAccountSheet(showAccountSheet, false)
    viewModel.openAppAnalysisScreen()
}


/*
 * Builds the signed-in screen frame: a column holding the top bar and a stack of conditional
 * banners, plus a bottom navigation bar. Both functions take Compose State holders and unwrap them
 * with property delegates, so the reads happen here. Taps either call TruckwalaViewModel methods
 * or set MutableState flags owned by the caller, which then decides which sheets and dialogs to
 * show. The banners always appear in a fixed order: maintenance, role preview, update,
 * announcement, then the KYC warning.
 */
// Top area of the authenticated shell: the top bar followed by the status banners.
@Composable
private fun TruckwalaAuthenticatedShellTopArea(
    topSubtitle: String,
    photoUrl: String,
    profile: UserProfile?,
    fallbackDisplayName: String,
    hasNewAppUpdate: Boolean,
    unreadEmailCount: Int,
    onOpenLanguagePicker: () -> Unit,
    viewModel: TruckwalaViewModel,
    installedVersionName: String,
    isMandatoryUpdate: Boolean,
    context: Context,
    systemConfig: State<SystemConfig>,
    currentKycStatus: KycStatus,
    isAdmin: State<Boolean>,
    showNotificationsSheet: MutableState<Boolean>,
    showAccountSheet: MutableState<Boolean>,
    previewMaintenanceScreen: MutableState<Boolean>,
    previewRole: State<PortalRole?>,
    manualShowUpdateDialog: MutableState<Boolean>,
    subScreen: State<SubScreen>,
    effectiveRole: State<PortalRole>,
) {
    // Reading through delegates means a change to any of these holders recomposes this function.
    val systemConfigValue by systemConfig
    val isAdminValue by isAdmin
    // These var delegates write back to the caller's MutableState, so tapping the bell sets
    // showNotificationsSheet.value to true.
    var showNotificationsSheetValue by showNotificationsSheet
    var showAccountSheetValue by showAccountSheet
    var previewMaintenanceScreenValue by previewMaintenanceScreen
    val previewRoleValue by previewRole
    var manualShowUpdateDialogValue by manualShowUpdateDialog
    val subScreenValue by subScreen
    val effectiveRoleValue by effectiveRole
    Column {
        // The name falls back when the profile is null or its name is blank. The notification dot
        // shows if there is an update or at least one unread email, so zero unread and no update
        // means no dot.
        TruckwalaTopBar(
            subtitle = topSubtitle,
            photoUrl = photoUrl,
            displayName = profile?.displayName?.takeIf { it.isNotBlank() } ?: fallbackDisplayName,
            isAdmin = isAdminValue,
            hasNotifications = hasNewAppUpdate || unreadEmailCount > 0,
            onOpenLanguage = onOpenLanguagePicker,
            onOpenReports = { viewModel.openReportsScreen() },
            onOpenAdmin = { viewModel.selectTab(MainTab.ADMIN) },
            onOpenNotifications = { showNotificationsSheetValue = true },
            onOpenAccount = { showAccountSheetValue = true },
        )
        // Only admins see this banner, and only while maintenance mode is on. Disable turns
        // maintenance off through the view model. Preview only raises the caller's flag.
        if (isAdminValue && systemConfigValue.maintenanceMode) {
            AdminMaintenanceActiveBanner(
                config = systemConfigValue,
                onPreview = { previewMaintenanceScreenValue = true },
                onDisableMaintenance = { viewModel.adminSetMaintenanceMode(false) },
            )
        }
        // The null check here is what lets the !! below hold in this pass. Clearing sets the
        // preview role to null, which hides this banner on the next recomposition.
        if (isAdminValue && previewRoleValue != null) {
            RolePreviewBanner(
                role = previewRoleValue!!,
                onClear = { viewModel.setPreviewRole(null) },
            )
        }
        if (hasNewAppUpdate) {
            val updateBannerConfig = systemConfigValue
            // The changelog action only raises the caller's dialog flag. If openAppUpdateUrl
            // returns false, a toast is shown instead.
            AppUpdateAvailableBanner(
                config = updateBannerConfig,
                installedVersionName = installedVersionName,
                isMandatory = isMandatoryUpdate,
                onViewDetails = { manualShowUpdateDialogValue = true },
                onUpdateNow = {
                    val opened = openAppUpdateUrl(context, systemConfigValue.updateDownloadUrl)
                    if (!opened) viewModel.showToast("Unable to open update link on this device.")
                },
            )
        }
        // Empty or whitespace-only announcement text hides this banner.
        if (systemConfigValue.announcementBanner.isNotBlank()) {
            GlobalAnnouncementBanner(message = systemConfigValue.announcementBanner)
        }
        // The warning is skipped for admins, for verified users, and while the KYC screen is
        // already open, so it never points to the screen the user is on.
        if (!isAdminValue &&
            currentKycStatus != KycStatus.VERIFIED &&
            subScreenValue != SubScreen.KYC_VERIFICATION
        ) {
            val fraudRole = effectiveRoleValue
            KycFraudSafetyBanner(
                role = fraudRole,
                kycStatus = currentKycStatus,
                onStartKyc = OpenKycScreenAction(viewModel),
            )
        }
    }
}

// Bottom navigation, shown only when the layout is not expanded.
@Composable
private fun TruckwalaAuthenticatedShellBottomBar(
    isExpanded: Boolean,
    openBidsCount: Int,
    trips: List<TripRecord>,
    viewModel: TruckwalaViewModel,
    allowedTabs: State<List<MainTab>>,
    selectedTab: State<MainTab>,
) {
    val allowedTabsValue by allowedTabs
    val selectedTabValue by selectedTab
    // On expanded layouts nothing is drawn here. The in-transit marker needs a trip whose status
    // exactly equals "IN_TRANSIT", and an empty trip list gives false.
    if (!isExpanded) {
        TruckwalaBottomBar(
            allowedTabs = allowedTabsValue,
            selectedTab = selectedTabValue,
            openBidsCount = openBidsCount,
            hasActiveIntransit = trips.any { it.status == "IN_TRANSIT" },
            onSelectTab = { viewModel.selectTab(it) },
        )
    }
}


/*
 * Renders the main content area of the signed-in app from state that is already collected and
 * handed in, and sends every user action back to the TruckwalaViewModel as a method call. Control
 * passes through three gates in order: an optional navigation rail, a full-screen spinner while
 * the core trip, bid and load feeds are all still loading, and then either the open sub-screen or
 * the selected main tab. Sub-screens always take precedence over tabs, so a tab only shows when
 * the sub-screen state matches none of the handled values. Values that are derived (deduplicated
 * trips, the analysis snapshot) are computed here inside remember blocks keyed on their inputs.
 * The only state this function writes directly is the maintenance-preview flag; every other change
 * goes through the view model.
 */
// This part shows the inner content of the authenticated shell: the navigation rail,
// the loading state and the screen chosen by the current sub-screen or tab.
@Composable
internal fun TruckwalaAuthenticatedShellContent(
    isExpanded: Boolean,
    openBidsCount: Int,
    viewModel: TruckwalaViewModel,
    allowedTabs: State<List<MainTab>>,
    selectedTab: State<MainTab>,
    activeTrip: TripRecord?,
    localProfile: UserProfile?,
    ownKyc: KycVerificationRecord?,
    whatsappAlerts: List<WhatsAppAlertRecord>,
    fallbackEmail: String,
    emailNotifications: List<EmailNotificationRecord>,
    trips: List<TripRecord>,
    marketplaceBookings: List<MarketplaceLoad>,
    currentDisplayName: String,
    bids: List<CarrierBid>,
    loads: List<LoadItem>,
    returnTrucks: List<ReturnTruckPost>,
    directory: List<ManagedDirectoryUser>,
    auditLogs: List<AuditLogEntry>,
    activeLanguage: AppLanguage,
    fleetVehicles: List<FleetVehicle>,
    fleetDrivers: List<FleetDriver>,
    walletTransactions: List<WalletTransaction>,
    platformFeeLedger: List<PlatformFeeLedgerEntry>,
    userWalletRequests: List<WalletApprovalRequest>,
    currentKycStatus: KycStatus?,
    context: Context,
    currentUserId: String,
    tripsState: State<UiState<List<TripRecord>>>,
    bidsState: State<UiState<List<CarrierBid>>>,
    loadsState: State<UiState<List<LoadItem>>>,
    subScreen: State<SubScreen>,
    systemConfig: State<SystemConfig>,
    showPayoutSheet: State<Boolean>,
    activeTrackTrip: State<TripRecord?>,
    effectiveRole: State<PortalRole>,
    isAdmin: State<Boolean>,
    isSubmittingKyc: State<Boolean>,
    liveTelemetry: State<LiveVehicleTelemetry?>,
    isSavingWhatsApp: State<Boolean>,
    isSavingEmailPrefs: State<Boolean>,
    reportInitialScope: State<ReportUserScope?>,
    previewRole: State<PortalRole?>,
    isProcessingWalletTx: State<Boolean>,
    isSubmittingBooking: State<Boolean>,
    trackableTrips: State<List<TripRecord>>,
    isBroadcastingGps: State<Boolean>,
    isPingingGps: State<Boolean>,
    gpsStatusMessage: State<String?>,
    gpsBreadcrumbs: State<List<Pair<Double, Double>>>,
    submittingLoadId: State<String?>,
    directoryState: State<UiState<List<ManagedDirectoryUser>>>,
    marketplaceLoadsState: State<UiState<List<MarketplaceLoad>>>,
    adminKycQueueState: State<UiState<List<KycVerificationRecord>>>,
    adminWalletRequestsState: State<UiState<List<WalletApprovalRequest>>>,
    adminRecoveryRequestsState: State<UiState<List<PasswordRecoveryRequest>>>,
    isProcessingRecoveryAction: State<Boolean>,
    platformFeeLedgerState: State<UiState<List<PlatformFeeLedgerEntry>>>,
    auditLogsState: State<UiState<List<AuditLogEntry>>>,
    inspectedUserTripsState: State<UiState<List<TripRecord>>>,
    previewMaintenanceScreen: MutableState<Boolean>,
    diagnosticReport: State<DuplicacyDiagnosticReport?>,
    isRunningDiagnostic: State<Boolean>,
    innerPadding: PaddingValues
) {
    // The innerPadding from the enclosing scaffold is applied once here, so neither the rail nor
    // any screen below needs to apply it again.
    Row(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // The rail is drawn only in the expanded layout; when isExpanded is false, this composable
        // itself shows no tab switcher at all.
        if (isExpanded) {
            // Tab taps go straight to viewModel.selectTab, and the rail shows the new highlight
            // once selectedTab is updated. openBidsCount is passed through as given and is not
            // computed here.
            TruckwalaNavRail(
                allowedTabs = allowedTabs.value,
                selectedTab = selectedTab.value,
                openBidsCount = openBidsCount,
                onTabSelected = SelectMainTab(viewModel)
            )
        }

        // weight(1f) gives the content box all of the row's width that the rail does not take, or
        // the full width when there is no rail.
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            // The spinner needs all three feeds to be in UiState.Loading at once. As soon as any
            // one of them leaves Loading, the content renders, even if the other two are still
            // pending. The ADMIN tab is excluded because the admin screen receives its own UiState
            // values and shows those instead.
            val isLoading =
                tripsState.value is UiState.Loading &&
                    bidsState.value is UiState.Loading &&
                    loadsState.value is UiState.Loading &&
                    selectedTab.value != MainTab.ADMIN
            // This check runs ahead of the sub-screen checks, so the spinner replaces an open
            // sub-screen while the three feeds are loading.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The indicator is centred by the enclosing box's contentAlignment and uses
                    // the app's orange accent colour.
                    CircularProgressIndicator(color = truckOrange)
                }
            } else {
                // Sub-screens are tested in a fixed if/else order, and the first match wins.
                // Because SubScreen holds a single value, the order only affects readability. Any
                // value not handled here falls through to the tab switch at the end.
                if (subScreen.value == SubScreen.TRIP_POD) {
                    // The proof-of-delivery screen always uses activeTrip and ignores any trip
                    // picked on the tracking tab. Its wallet-ledger action first closes the payout
                    // sheet and then opens the wallet, so the sheet is not left showing when the
                    // user comes back.
                    TripPodScreen(
                        trip = activeTrip ?: TripRecord(),
                        systemConfig = systemConfig.value,
                        showPayoutSheet = showPayoutSheet.value,
                        onDismissPayout = { viewModel.setShowPayoutSheet(false) },
                        onSubmitPod = SubmitPodAction(viewModel),
                        onShowTaxInvoice = { viewModel.openSubScreen(SubScreen.TAX_INVOICE) },
                        onShowWalletLedger = {
                            viewModel.setShowPayoutSheet(false)
                            viewModel.openWalletScreen()
                        },
                        onBackToTabs = CloseSubScreen(viewModel),
                        onSelectTab = SelectMainTab(viewModel),
                        onShowMessage = ShowToast(viewModel)
                    )
                } else if (subScreen.value == SubScreen.TAX_INVOICE) {
                    // The invoice prefers the trip chosen on the live-tracking tab and falls back
                    // to activeTrip when none is chosen. This lets the tracking tab and the
                    // reports screen (through openTaxInvoiceFor) point it at a specific trip.
                    // Receipt sends are recorded through the same WhatsApp dispatch method used by
                    // the KYC and alert screens.
                    TaxInvoiceScreen(
                        trip = activeTrackTrip.value ?: activeTrip,
                        profile = localProfile,
                        kycRecord = ownKyc,
                        systemConfig = systemConfig.value,
                        onSendReceiptWhatsApp = { phone, type, code, preview, attach, channel ->
                            viewModel.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                        },
                        onShowMessage = ShowToast(viewModel),
                        onBackToTabs = CloseSubScreen(viewModel),
                        onOpenSubScreen = viewModel::openSubScreen
                    )
                } else if (subScreen.value == SubScreen.REPORTS) {
                    // Admins see marketplace bookings merged with their trips. The merged list is
                    // rebuilt only when the admin flag, the trip list or the booking list changes,
                    // which avoids re-running the deduplication on every recomposition.
                    val deduplicatedTrips = remember(isAdmin.value, trips, marketplaceBookings) {
                        // Non-admins skip the merge entirely and keep only their own trips, so no
                        // booking-derived records appear in their reports.
                        if (isAdmin.value) {
                            // Each booking is turned into a TripRecord and placed ahead of the
                            // existing trips. For example, 2 bookings and 5 trips give a pool of 7
                            // records for the deduplication planner.
                            val unifiedPool = marketplaceBookings.map { it.toTripRecord() } + trips
                            // Only the planner's survivors are kept. In the example above, if two
                            // of the 7 records are judged to be the same trip, the report receives
                            // fewer than 7.
                            DataIntegrityDiagnostics.planTripDeduplication(unifiedPool).survivors
                        } else {
                            // This is the raw list passed in, used as it stands.
                            trips
                        }
                    }
                    // isPreviewActive is true only for an admin with no preview role set. An admin
                    // previewing another role gets false, and a non-admin always gets false. The
                    // admin-panel shortcut first closes the sub-screen so that the ADMIN tab
                    // underneath becomes visible.
                    ReportsExportScreen(
                        role = effectiveRole.value,
                        isAdmin = isAdmin.value,
                        initialScope = reportInitialScope.value,
                        profile = localProfile,
                        fallbackName = currentDisplayName,
                        fallbackMaskedEmail = fallbackEmail,
                        globalTrips = deduplicatedTrips,
                        globalBids = bids,
                        globalLoads = loads,
                        globalReturnTrucks = returnTrucks,
                        globalUsers = directory,
                        globalAuditLogs = auditLogs,
                        systemConfig = systemConfig.value,
                        isPreviewActive = isAdmin.value && previewRole.value == null,
                        onBackToTabs = CloseSubScreen(viewModel),
                        onOpenAdminPanel = { viewModel.closeSubScreen(); viewModel.selectTab(MainTab.ADMIN) },
                        onOpenTaxInvoice = { trip ->
                            viewModel.selectTripCode(trip.tripCode)
                            viewModel.openSubScreen(SubScreen.TAX_INVOICE)
                        },
                        onOpenAppAnalysis = OpenAppAnalysisScreen(viewModel),
                        onShowMessage = ShowToast(viewModel)
                    )
                } else if (subScreen.value == SubScreen.FLEET_MANAGEMENT) {
                    // This is the same fleet screen as the FLEET tab, but here it is given isAdmin
                    // = true and a back action. The tab version passes false and no back callback.
                    // Vehicle and driver removals pass the record to the view model.
                    FleetManagementScreen(
                        fleetVehicles = fleetVehicles,
                        fleetDrivers = fleetDrivers,
                        isAdmin = true,
                        onBackToTabs = CloseSubScreen(viewModel),
                        onSaveVehicle = viewModel::saveFleetVehicle,
                        onUpdateVehicleStatus = viewModel::updateFleetVehicleStatus,
                        onRemoveVehicle = viewModel::deleteFleetVehicle,
                        onSaveDriver = viewModel::saveFleetDriver,
                        onUpdateDriverStatus = viewModel::updateFleetDriverStatus,
                        onRemoveDriver = viewModel::deleteFleetDriver,
                        onAssignDriverToVehicle = viewModel::assignDriverToVehicle
                    )
                } else if (subScreen.value == SubScreen.WALLET) {
                    // The wallet screen receives the user's own wallet requests and KYC status,
                    // and it can jump to the KYC sub-screen. Approve and reject are wired to the
                    // view model for every caller, and isAdmin is passed so the screen can decide
                    // who sees those actions. Recharge and withdraw use the same view-model
                    // methods as the load board.
                    WalletUpiScreen(
                        profile = localProfile,
                        systemConfig = systemConfig.value,
                        walletTransactions = walletTransactions,
                        walletRequests = userWalletRequests,
                        isProcessing = isProcessingWalletTx.value,
                        kycStatus = currentKycStatus,
                        isAdmin = isAdmin.value,
                        onBackToTabs = CloseSubScreen(viewModel),
                        onOpenKyc = OpenKycScreenAction(viewModel),
                        onRechargeWallet = { amount, payerVpa, appName, ref ->
                            viewModel.rechargeWalletViaUpi(amount, payerVpa, appName, ref)
                        },
                        onWithdrawWallet = { amount, beneficiaryVpa, saveAsDefault ->
                            viewModel.withdrawWalletViaUpi(amount, beneficiaryVpa, saveAsDefault) {}
                        },
                        onRechargeFastag = viewModel::rechargeFastag,
                        onSaveUpiId = viewModel::saveUserUpiId,
                        onReviewWallet = AdminReviewWalletRequest(viewModel)
                    )
                } else if (subScreen.value == SubScreen.KYC_VERIFICATION) {
                    // The seventeen KYC form fields are forwarded to submitKycVerification in the
                    // same positional order. Reordering either the lambda parameters or the call
                    // arguments would silently pass values into the wrong fields. Back closes the
                    // sub-screen and, for admins, also selects the ADMIN tab.
                    KycVerificationScreen(
                        activeRole = effectiveRole.value,
                        isAdmin = isAdmin.value,
                        profile = localProfile,
                        ownKycRecord = ownKyc,
                        isSubmitting = isSubmittingKyc.value,
                        onSubmitKyc = {
                            role,
                            legalName,
                            biz,
                            pan,
                            aadhaar,
                            existingHash,
                            gstin,
                            dl,
                            dlExp,
                            rc,
                            ifsc,
                            upi,
                            addr,
                            emPhone,
                            doc1,
                            doc2,
                            selfie ->
                            viewModel.submitKycVerification(
                                role,
                                legalName,
                                biz,
                                pan,
                                aadhaar,
                                existingHash,
                                gstin,
                                dl,
                                dlExp,
                                rc,
                                ifsc,
                                upi,
                                addr,
                                emPhone,
                                doc1,
                                doc2,
                                selfie
                            )
                        },
                        onSendAlertWhatsApp = { phone, type, code, preview, attach, channel ->
                            viewModel.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                        },
                        onBackToTabs = {
                            viewModel.closeSubScreen()
                            if (isAdmin.value) viewModel.selectTab(MainTab.ADMIN)
                        },
                        onOpenWhatsAppAlerts = { viewModel.openSubScreen(SubScreen.WHATSAPP_ALERTS) },
                        onOpenSubScreen = viewModel::openSubScreen
                    )
                } else if (subScreen.value == SubScreen.WHATSAPP_ALERTS) {
                    // The alerts screen shows the tracked trip when one is chosen, otherwise
                    // activeTrip, along with the latest live telemetry. Test alerts use the same
                    // dispatch-recording method as real receipt and KYC alerts, so they appear in
                    // the same log.
                    WhatsAppAlertsScreen(
                        profile = localProfile,
                        role = effectiveRole.value,
                        trip = activeTrackTrip.value ?: activeTrip ?: TripRecord(),
                        telemetry = liveTelemetry.value,
                        kycStatusRecord = ownKyc,
                        systemConfig = systemConfig.value,
                        alertLogs = whatsappAlerts,
                        isSaving = isSavingWhatsApp.value,
                        onSaveSettings = { enabled, phone, types ->
                            viewModel.saveWhatsAppSettings(enabled, phone, types) {}
                        },
                        onSendTestAlert = { phone, type, code, preview, attach, channel ->
                            viewModel.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                        },
                        onShowMessage = ShowToast(viewModel),
                        onBackToTabs = CloseSubScreen(viewModel),
                        onOpenSubScreen = viewModel::openSubScreen
                    )
                } else if (subScreen.value == SubScreen.EMAIL_NOTIFICATIONS) {
                    // Saving preferences, the test mail, the queue flush and the read marks each map
                    // to their own view-model method. The masked fallback email is passed so the
                    // screen has an address to show when the profile has none.
                    EmailNotificationsScreen(
                        profile = localProfile,
                        fallbackMaskedEmail = fallbackEmail,
                        emailLogs = emailNotifications,
                        isSaving = isSavingEmailPrefs.value,
                        onSaveSettings = { enabled, email, types ->
                            viewModel.saveEmailNotificationSettings(enabled, email, types)
                        },
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onSendTestEmail = SendTestAutoEmailAction(viewModel),
                        onFlushQueuedEmails = FlushQueuedAutoEmailsAction(viewModel),
                        onMarkRead = MarkEmailNotificationReadAction(viewModel),
                        onMarkAllRead = MarkAllEmailNotificationsReadAction(viewModel)
                    )
                } else if (subScreen.value == SubScreen.APP_ANALYSIS) {
                    // The analysis sub-screen is for admins only. A non-admin who reaches it sees
                    // nothing here for one frame, and then the effect closes the sub-screen.
                    if (!isAdmin.value) {
                        // The Unit key makes the close run once when this branch first enters
                        // composition, rather than on every recomposition.
                        LaunchedEffect(Unit) { CloseSubScreenCoroutine(viewModel)(this) }
                    } else {
                        // The status from the user's own KYC record is preferred. Whenever that
                        // side yields null, including when there is no record, the profile's
                        // kycStatus string is mapped instead.
                        val kycStatus = ownKyc?.let { com.example.data.KycStatus.fromApi(it.status) }
                            ?: com.example.data.KycStatus.fromApi(localProfile?.kycStatus)
                        // Unlike the reports branch, this always merges bookings with trips,
                        // because only admins reach it. It is keyed on the same three inputs, so
                        // the planner runs again only when one of them changes.
                        val dedupedTrips = remember(isAdmin.value, trips, marketplaceBookings) {
                            DataIntegrityDiagnostics.planTripDeduplication(
                                marketplaceBookings.map { it.toTripRecord() } + trips
                            ).survivors
                        }
                        // The snapshot is rebuilt whenever any listed key changes by equality.
                        // Every value read inside the block appears in this key list. Any new
                        // value read inside must also be added here, or the snapshot will keep
                        // showing its old figure.
                        val analysisSnapshot = remember(
                            localProfile,
                            currentDisplayName,
                            fallbackEmail,
                            effectiveRole.value,
                            isAdmin.value,
                            activeLanguage,
                            systemConfig.value,
                            dedupedTrips,
                            bids,
                            loads,
                            returnTrucks,
                            fleetVehicles,
                            fleetDrivers,
                            directory,
                            auditLogs,
                            walletTransactions,
                            platformFeeLedger,
                            whatsappAlerts,
                            kycStatus,
                            ownKyc
                        ) {
                            // Blank profile names or emails fall back to the display name and
                            // masked email that were passed in. Trip states are counted by exact
                            // status string, so with 10 trips where 3 are IN_TRANSIT, 4 are
                            // DELIVERED and 3 are anything else, the totals are 10, 3 and 4.
                            // Platform fees are the sum of totalPlatformFee across all ledger
                            // entries. Wallet and FASTag balances fall back to fixed defaults when
                            // there is no profile, and the risk score falls back to 0 when there
                            // is no KYC record.
                            AppAnalysisSnapshot(
                                userName = localProfile?.displayName?.takeIf { it.isNotBlank() } ?: currentDisplayName,
                                userEmail = localProfile?.email?.takeIf { it.isNotBlank() } ?: fallbackEmail,
                                effectiveRole = effectiveRole.value,
                                isAdmin = isAdmin.value,
                                activeLanguage = activeLanguage,
                                systemConfig = systemConfig.value,
                                totalTrips = dedupedTrips.size,
                                inTransitTrips = dedupedTrips.count { it.status == "IN_TRANSIT" },
                                deliveredTrips = dedupedTrips.count { it.status == "DELIVERED" },
                                activeBids = openBidsCount,
                                loadBoardCount = loads.size,
                                returnTrucksCount = returnTrucks.size,
                                fleetVehiclesCount = fleetVehicles.size,
                                fleetDriversCount = fleetDrivers.size,
                                directoryUsersCount = directory.size,
                                auditLogsCount = auditLogs.size,
                                walletBalance = localProfile?.walletBalance ?: 48250L,
                                fastagBalance = localProfile?.fastagBalance ?: 4200L,
                                walletTransactionsCount = walletTransactions.size,
                                platformFeeLedgerCount = platformFeeLedger.size,
                                totalPlatformFeesCollected = platformFeeLedger.sumOf { it.totalPlatformFee },
                                whatsappAlertsCount = whatsappAlerts.size,
                                kycStatus = kycStatus,
                                kycRiskScore = ownKyc?.riskScore ?: 0
                            )
                        }
                        // The screen only reads the prepared snapshot and does no counting of its
                        // own. Its tab shortcut calls selectTab directly, while back closes the
                        // sub-screen.
                        AppAnalysisScreen(
                            snapshot = analysisSnapshot,
                            onShowMessage = ShowToast(viewModel),
                            onBackToTabs = { viewModel.closeSubScreen() },
                            onSelectTab = viewModel::selectTab
                        )
                    }
                } else {
                    // A tab is rendered only when no handled sub-screen is open. Tab values that
                    // are not listed here render nothing in the content box.
                    when (selectedTab.value) {
                        // The booking screen shows the profile's wallet balance, or the same fixed
                        // default used by the analysis snapshot when there is no profile. It can
                        // send the user to the wallet sub-screen before posting.
                        MainTab.BOOK_TRUCK -> BookTruckScreen(
                            isSubmittingBooking = isSubmittingBooking.value,
                            walletBalance = localProfile?.walletBalance ?: 48250L,
                            systemConfig = systemConfig.value,
                            onOpenWalletScreen = { viewModel.openWalletScreen() },
                            onPostBooking = viewModel::postLoadBooking
                        )

                        // When a bid is accepted, the trip it targets is looked up by trip code
                        // among the current trips. For example, a bid for trip code T1 is matched
                        // with the trip whose tripCode is T1, and if no trip matches, activeTrip
                        // is used instead.
                        MainTab.BIDS_QUOTES -> BidsQuotesScreen(
                            activeTrip = activeTrip,
                            trips = trips,
                            bids = bids,
                            systemConfig = systemConfig.value,
                            onSelectTrip = { viewModel.selectTripCode(it.tripCode) },
                            onCounterOffer = viewModel::submitCounterOffer,
                            onBulkCounterOffer = viewModel::sendBulkCounterOffer,
                            onAcceptBid = { bid ->
                                val targetTrip = trips.find { it.tripCode == bid.tripCode } ?: activeTrip
                                viewModel.acceptCarrierBid(bid, targetTrip)
                            }
                        )

                        // The tracking tab works out its anchor trip and trip list before
                        // composing the screen.
                        MainTab.LIVE_TRACK -> {
                            // A trip chosen through onAnchorSwitch overrides activeTrip for this
                            // screen. The invoice and alert sub-screens read the same choice.
                            val referenceTrip = activeTrackTrip.value ?: activeTrip
                            // An empty trackable list falls back to every trip, so the screen
                            // always has the user's trips to offer even before any trip is marked
                            // trackable.
                            val trackList = trackableTrips.value.let { if (it.isEmpty()) trips else it }
                            // GPS broadcast and single-ping calls also receive the composable's
                            // Context, which the other view-model calls do not. Stopping a
                            // broadcast passes back only what the screen supplies. The POD and
                            // invoice shortcuts open fixed sub-screens, and the last shortcut
                            // opens whichever one the screen names.
                            LiveTrackScreen(
                                activeTrip = referenceTrip,
                                trips = trackList,
                                telemetry = liveTelemetry.value,
                                role = effectiveRole.value,
                                fleetVehicles = fleetVehicles,
                                fleetDrivers = fleetDrivers,
                                isBroadcastingGps = isBroadcastingGps.value,
                                isPingingGps = isPingingGps.value,
                                gpsStatusMessage = gpsStatusMessage.value,
                                gpsBreadcrumbs = gpsBreadcrumbs.value,
                                onAnchorSwitch = { viewModel.selectTripCode(it.tripCode) },
                                onStartGpsBroadcast = { targetTrip, vehicle, driverName, source ->
                                    viewModel.startLiveGpsBroadcast(context, targetTrip, vehicle, driverName, source)
                                },
                                onPingGpsOnce = { targetTrip, vehicle, driverName, source ->
                                    viewModel.pingLiveGpsOnce(context, targetTrip, vehicle, driverName, source)
                                },
                                onStopGpsBroadcast = { viewModel.stopLiveGpsBroadcast(it) },
                                onOpenTripPod = { viewModel.openSubScreen(SubScreen.TRIP_POD) },
                                onOpenTaxInvoice = { viewModel.openSubScreen(SubScreen.TAX_INVOICE) },
                                onOpenSubScreen = viewModel::openSubScreen
                            )
                        }

                        // The load board shares the wallet processing flag and the recharge and
                        // withdraw methods with the wallet sub-screen. submittingLoadId tells it
                        // which single load is currently being submitted. Load pitches and
                        // return-truck posts go to separate view-model methods.
                        MainTab.LOAD_BOARD -> LoadBoardScreen(
                            profile = localProfile,
                            systemConfig = systemConfig.value,
                            loads = loads,
                            returnFleet = returnTrucks,
                            fleetVehicles = fleetVehicles,
                            fleetDrivers = fleetDrivers,
                            submittingLoadId = submittingLoadId.value,
                            isProcessingWallet = isProcessingWalletTx.value,
                            onOpenWalletScreen = { viewModel.openWalletScreen() },
                            onOpenKycScreen = { viewModel.openKycScreen() },
                            onRechargeWallet = { amount, payerVpa, appName, ref ->
                                viewModel.rechargeWalletViaUpi(amount, payerVpa, appName, ref)
                            },
                            onWithdrawWallet = { amount, beneficiaryVpa, saveAsDefault ->
                                viewModel.withdrawWalletViaUpi(amount, beneficiaryVpa, saveAsDefault) {}
                            },
                            onPitchLoad = viewModel::submitLoadAction,
                            onPostReturnTruck = viewModel::postReturnTruck
                        )

                        // This is the tab form of the fleet screen, with isAdmin = false and no
                        // back action because it is a top-level tab. The save, status, remove and
                        // assign wiring is otherwise identical to the sub-screen form.
                        MainTab.FLEET -> FleetManagementScreen(
                            fleetVehicles = fleetVehicles,
                            fleetDrivers = fleetDrivers,
                            isAdmin = false,
                            onSaveVehicle = viewModel::saveFleetVehicle,
                            onUpdateVehicleStatus = viewModel::updateFleetVehicleStatus,
                            onRemoveVehicle = viewModel::deleteFleetVehicle,
                            onSaveDriver = viewModel::saveFleetDriver,
                            onUpdateDriverStatus = viewModel::updateFleetDriverStatus,
                            onRemoveDriver = viewModel::deleteFleetDriver,
                            onAssignDriverToVehicle = viewModel::assignDriverToVehicle
                        )

                        // The ADMIN case is wrapped so that the admin check below decides whether
                        // anything is drawn.
                        MainTab.ADMIN -> {
                            // For a non-admin on this tab, the content box stays empty; no
                            // redirect happens here, unlike the analysis sub-screen.
                            if (isAdmin.value) {
                                // The admin screen is fed from separate UiState values, rather
                                // than the unwrapped lists used elsewhere, so it can show its own
                                // loading and error states. The maintenance preview is the one
                                // action that writes shell state directly by setting the
                                // MutableState to true, and export, analysis and diagnostics all
                                // go through the view model.
                                AdminControlScreen(
                                    currentUserId = currentUserId,
                                    currentUserEmail = localProfile?.email?.takeIf { it.isNotBlank() } ?: fallbackEmail,
                                    usersState = directoryState.value,
                                    loadsState = marketplaceLoadsState.value,
                                    kycQueueState = adminKycQueueState.value,
                                    walletRequestsState = adminWalletRequestsState.value,
                                    isProcessingWalletTx = isProcessingWalletTx.value,
                                    recoveryRequestsState = adminRecoveryRequestsState.value,
                                    isProcessingRecoveryAction = isProcessingRecoveryAction.value,
                                    systemConfig = systemConfig.value,
                                    feeLedgerState = platformFeeLedgerState.value,
                                    auditLogsState = auditLogsState.value,
                                    inspectedUserTripsState = inspectedUserTripsState.value,
                                    onRefreshAdminData = viewModel::retryAdminStreams,
                                    onUpdateSystemConfig = AdminSaveSystemConfig(viewModel),
                                    onSetMaintenanceMode = viewModel::adminSetMaintenanceMode,
                                    onOnboardUser = viewModel::adminCreateUser,
                                    onSaveManagedUser = AdminSaveManagedUser(viewModel),
                                    onQuickChangeRole = AdminQuickChangeRole(viewModel),
                                    onDeleteUser = AdminDeleteManagedUser(viewModel),
                                    onInspectUser = SetInspectedUserId(viewModel),
                                    onOverrideTrip = AdminOverrideTrip(viewModel),
                                    onReviewRecovery = AdminReviewPasswordRecoveryRequest(viewModel),
                                    onReviewKyc = AdminReviewKyc(viewModel),
                                    onReviewWalletRequest = AdminReviewWalletRequest(viewModel),
                                    onOverrideBooking = AdminOverrideMarketplaceBooking(viewModel),
                                    onSyncAllBookings = AdminSyncAllBookings(viewModel),
                                    onPreviewMaintenanceScreen = { previewMaintenanceScreen.value = true },
                                    onOpenExport = { scope -> viewModel.openReportsScreen(scope) },
                                    onOpenAppAnalysis = OpenAppAnalysisScreen(viewModel),
                                    onPreviewRole = viewModel::setPreviewRole,
                                    onOpenFleetManagement = viewModel::openFleetManagement,
                                    diagnosticReport = diagnosticReport.value,
                                    isRunningDiagnostic = isRunningDiagnostic.value,
                                    onRunDiagnostic = RunDuplicacyDiagnostic(viewModel)
                                )
                            }
                        }
                    }
                }
            }

        }
    }
}
