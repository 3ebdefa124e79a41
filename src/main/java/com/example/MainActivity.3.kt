/*
 * Builds the signed-in screen for one user and keeps it in step with a TruckwalaViewModel. The
 * view model is created once per user id, from a Firestore-backed repository and the caller's
 * fallback values. Its many flows are collected with lifecycle awareness, and each UiState.Success
 * is unwrapped into a plain list that falls back to empty. Two gates return early, a suspended
 * account and maintenance mode, so nothing after them is composed while either one applies.
 * Otherwise the code draws the update dialog, the local sheets and dialogs, then the chrome, whose
 * content is picked by the active sub-screen first and by the selected tab second.
 */
package com.example

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.AppCacheCleaner
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.EmailNotificationRecord
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycStatus
import com.example.data.LoadItem
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.PortalRole
import com.example.data.ReturnTruckPost
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import com.example.data.signOutUser
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.components.AppUpdatePreferences
import com.example.ui.i18n.LocalAppLanguage
import com.example.ui.i18n.LocalAppStrings
import com.google.firebase.firestore.FirebaseFirestore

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
    // The initial scope is handed unchanged to ReportsScreen when the REPORTS sub-screen is shown.
    val reportInitialScope by viewModel.reportInitialScope.collectAsStateWithLifecycle()
    // This trip code is matched against the trips list below to pick the active trip.
    val activeTripCode by viewModel.activeTripCode.collectAsStateWithLifecycle()
    // Drives the payout modal inside the chat tab; the chat callbacks set it back to false.
    val showPayoutSheet by viewModel.showPayoutSheet.collectAsStateWithLifecycle()

    // Access state values
    val isAdmin by viewModel.isAdmin.collectAsStateWithLifecycle()
    // A null preview role means an admin is viewing as themselves, which the account sheet uses to
    // offer the analysis screen.
    val previewRole by viewModel.previewRole.collectAsStateWithLifecycle()
    // The effective role, not the preview role, is what every screen receives as activeRole and
    // what the chrome uses for the profile name.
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
    // Filled by loadUserTripHistory and emptied by clearUserTripHistory from the admin console
    // callbacks.
    val inspectedUserTripsState by viewModel.inspectedUserTripsState.collectAsStateWithLifecycle()
    val isSubmittingBooking by viewModel.isSubmittingBooking.collectAsStateWithLifecycle()
    // The id of the marketplace load being booked, passed through so the marketplace can mark that
    // single load as busy.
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
    // Besides the wallet screen, these transactions are summed for the chat tab's payout balance.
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
    var previewMaintenanceScreen by remember { mutableStateOf(false) }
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
        // Only bids whose status is OPEN or COUNTERED are counted; the count goes to the home
        // dashboard.
        bids.count { it.status == "OPEN" || it.status == "COUNTERED" }
    }

    // Remembered for the life of this composition and fed by the snackbar collector further down.
    val snackbarHostState = remember { SnackbarHostState() }
    // These sheet and dialog flags are local UI state; each overlay below clears its own flag on
    // dismissal.
    var showAccountSheet by remember { mutableStateOf(false) }
    var showCacheCleanerSheet by remember { mutableStateOf(false) }
    var showChangePasswordDialog by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs each time this point enters composition. If a gate later
        // shows and then clears, it runs again.
        AppCacheCleaner.autoCleanStaleTempFilesIfEnabled(context)
    }

    // --- GOOGLE PLAY IN-APP UPDATES STATE TRACKER ---
    var showNotificationsSheet by remember { mutableStateOf(false) }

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
    var manualShowUpdateDialog by remember { mutableStateOf(false) }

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
        viewModel.snackbarMessages.collect { msg ->
            snackbarHostState.showSnackbar(msg)
        }
    }

    // The popup shows only when hasNewAppUpdate is true and at least one of these holds: mandatory
    // for a non-admin, opened by hand, or not yet dismissed. For example, with a latest code of 5
    // and a dismissed code of 5 it stays hidden; with a dismissed code of 4 it shows.
    if (shouldShowAutomaticUpdatePopup) {
        // The Later action stores latestVersionCode as dismissed, both in state and in
        // preferences, and clears the manual flag. The popup then stays hidden across launches
        // until a higher code arrives.
        com.example.ui.components.AppUpdateLaunchDialog(
            systemConfig = systemConfigState,
            installedVersionCode = installedVersionCode,
            installedVersionName = installedVersionName,
            isMandatory = isMandatoryUpdate,
            isAdmin = isAdmin,
            onUpdateClick = {
                try {
                    // A blank playStoreUrl falls back to the store listing built from this app's
                    // package name.
                    val playUrl = systemConfigState.playStoreUrl.ifBlank {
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
            onLaterClick = {
                val code = systemConfigState.latestVersionCode
                dismissedUpdateVersionCode = code
                manualShowUpdateDialog = false
                AppUpdatePreferences.setDismissedVersionCode(context, code)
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
                // The tab is set first and the sub-screen second, the same order used by the
                // notification and live-track POD actions.
                viewModel.selectTab(MainTab.HOME)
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
        )
    }

    // Storage & Cache Cleaner Manager Sheet overlay
    if (showCacheCleanerSheet) {
        // Messages from the cleaner are routed through the view model's toast.
        com.example.ui.components.StorageCacheCleanerSheet(
            onShowToast = { msg -> viewModel.showToast(msg) },
            onDismiss = { showCacheCleanerSheet = false }
        )
    }

    // Change Password Dialog overlay
    if (showChangePasswordDialog) {
        // The dialog closes right after the request is handed to the view model, without waiting
        // for a result.
        com.example.ui.components.ChangePasswordDialog(
            email = profileRecord?.email?.ifBlank { fallbackEmail } ?: fallbackEmail,
            onDismiss = { showChangePasswordDialog = false },
            onSubmitRequest = { request ->
                viewModel.submitPasswordChangeRequest(request)
                showChangePasswordDialog = false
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
                onOpenPlayStoreForm = { manualShowUpdateDialog = true },
                emailNotifications = emailNotifications,
                onSyncEmailNotifications = { viewModel.openEmailNotificationsScreen() },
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
            restriction = notice,
            onOpenKyc = { viewModel.openKycScreen() },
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

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // The profile name is built from the effective role and the admin flag with no explicit
        // name. The bell and profile clicks only set the local sheet flags.
        TruckwalaChrome(
            title = "",
            subtitle = topSubtitle,
            onBrandLogoClick = { viewModel.openAppAnalysisScreen() },
            photoUrl = photoUrl,
            profileName = TruckwalaRepository.displayNameForRole(
                role = effectiveRole,
                isAdmin = isAdmin,
                explicitDisplayName = null
            ),
            hasUpdateNotification = hasNewAppUpdate,
            emailNotificationCount = unreadEmailNotifications,
            languageDropdown = {
                TruckwalaLanguageDropdown(onOpenLanguagePicker = onOpenLanguagePicker)
            },
            onProfileClick = { 
                showAccountSheet = true
            },
            onBellClick = { showNotificationsSheet = true },
            activeLanguage = activeLanguage,
            selectedTab = selectedTab,
            allowedTabs = allowedTabs,
            onTabSelected = { tab -> viewModel.selectTab(tab) },
            snackbarHostState = snackbarHostState,
            maxWidth = 800.dp
        ) {
            // A sub-screen always takes priority; tab content is drawn only when the sub-screen is
            // NONE.
            when (activeSubScreen) {
                SubScreen.APP_ANALYSIS -> {
                    // The analysis screen opens with autoTriggerPrint set; its back action goes
                    // through openHomeScreenFromSidebar.
                    AppAnalysisScreen(
                        viewModel = viewModel,
                        onBack = { viewModel.openHomeScreenFromSidebar() },
                        autoTriggerPrint = true
                    )
                }
                SubScreen.TRIP_POD -> {
                    // Closing relies on selecting the HOME tab alone; the sub-screen is not reset
                    // here.
                    TripPodScreen(
                        viewModel = viewModel,
                        strings = strings,
                        onClose = { viewModel.selectTab(MainTab.HOME) }
                    )
                }
                SubScreen.TAX_INVOICE -> {
                    TaxInvoiceScreen(
                        viewModel = viewModel,
                        strings = strings,
                        onClose = { viewModel.selectTab(MainTab.HOME) }
                    )
                }
                SubScreen.REPORTS -> {
                    // Reports get the derived active trip and the scope collected from the view
                    // model.
                    ReportsScreen(
                        viewModel = viewModel,
                        activeTrip = activeTrip,
                        initialScope = reportInitialScope
                    )
                }
                SubScreen.FLEET_MANAGEMENT -> {
                    // Fleet management reuses the return-truck list that the load planner also
                    // receives.
                    FleetManagementScreen(
                        viewModel = viewModel,
                        activeTrip = activeTrip,
                        returnPosts = returnTrucks
                    )
                }
                SubScreen.WALLET -> {
                    // The wallet receives unwrapped lists, so a failed load shows as an empty
                    // history.
                    WalletScreen(
                        viewModel = viewModel,
                        activeRole = effectiveRole,
                        walletTransactions = walletTransactions,
                        ledgerEntries = platformFeeLedger,
                        userRequests = userWalletRequests
                    )
                }
                SubScreen.KYC_VERIFICATION -> {
                    // Both the KYC record and the profile's KYC status are passed, since either
                    // one may be missing.
                    KYCVerificationScreen(
                        viewModel = viewModel,
                        existingRecord = ownKycRecord,
                        profileStatus = profileRecord?.kycStatus,
                        isSubmitting = isSubmittingKyc
                    )
                }
                SubScreen.WHATSAPP_ALERTS -> {
                    // Loading and error come from the raw state, because the unwrapped list cannot
                    // tell them apart.
                    WhatsAppAlertsScreen(
                        alerts = whatsappAlerts,
                        isLoading = whatsappAlertsState is UiState.Loading,
                        isSaving = isSavingWhatsApp,
                        error = (whatsappAlertsState as? UiState.Error)?.message,
                        phoneNumber = profileRecord?.whatsappNumber,
                        preferenceEnabled = viewModel.isWhatsAppPreferenceEnabled(profileRecord),
                        onTogglePreference = { enabled -> viewModel.updateWhatsappPreference(profileRecord, enabled) },
                        onRetryLoad = { viewModel.openWhatsAppAlertsScreen() },
                        onSendTestAlert = { cadence ->
                            val trip = trips.firstOrNull {
                                // The first trip in a RIDING, IN_TRANSIT or IN_PROGRESS status is
                                // preferred, otherwise the first trip. For example, [COMPLETED A,
                                // IN_TRANSIT B] picks B. With no trips at all, only a template
                                // preview is made.
                                it.status == "RIDING" || it.status == "IN_TRANSIT" || it.status == "IN_PROGRESS"
                            } ?: trips.firstOrNull()
                            if (trip == null) {
                                viewModel.previewWhatsAppTemplate(cadence, null)
                            } else {
                                // A real alert is requested for the chosen trip, on the WHATSAPP
                                // channel.
                                viewModel.requestTripAlert(trip.tripCode, cadence, channel = "WHATSAPP")
                            }
                        },
                        onPreviewTemplate = { cadence ->
                            viewModel.previewWhatsAppTemplate(cadence, trips.firstOrNull())
                        },
                        onOpenDeveloper = {
                            android.widget.Toast.makeText(context, "WhatsApp template reviewer is available in CI/CD testing pipeline.", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )
                }
                SubScreen.EMAIL_NOTIFICATIONS -> {
                    // Mirrors the WhatsApp screen: raw-state loading and error, plus a preference
                    // toggle that goes through the profile record.
                    EmailNotificationsScreen(
                        notifications = emailNotifications,
                        isLoading = emailNotificationsState is UiState.Loading,
                        isSaving = isSavingEmailPrefs,
                        error = (emailNotificationsState as? UiState.Error)?.message,
                        fallbackEmail = fallbackEmail,
                        preferenceEnabled = viewModel.isEmailNotificationsPreferenceEnabled(profileRecord),
                        onTogglePreference = { enabled -> viewModel.updateEmailNotificationsPreference(profileRecord, enabled) },
                        onRetryLoad = { viewModel.openEmailNotificationsScreen() },
                        onMarkRead = { id -> viewModel.markEmailNotificationRead(id) },
                        onDeleteNotification = { id -> viewModel.deleteEmailNotification(id) },
                        onPreviewTemplate = { category ->
                            viewModel.previewEmailTemplate(category, trips.firstOrNull {
                                // Same trip choice as the WhatsApp test alert; with no trips the
                                // preview receives null.
                                it.status == "RIDING" || it.status == "IN_TRANSIT" || it.status == "IN_PROGRESS"
                            } ?: trips.firstOrNull())
                        }
                    )
                }
                SubScreen.NONE -> {
                    // Also exhaustive over MainTab, so a new tab needs a branch here.
                    when (selectedTab) {
                        MainTab.MARKETPLACE -> {
                            // Marketplace gets the unwrapped loads and the id of the load
                            // currently being booked.
                            MarketplaceScreen(
                                viewModel = viewModel,
                                activeRole = effectiveRole,
                                marketplaceLoads = marketplaceLoads,
                                submittingLoadId = submittingLoadId
                            )
                        }
                        MainTab.BIDS -> {
                            // Bids are passed unfiltered; the open count above is only for the
                            // dashboard.
                            BidsNegotiationTab(
                                viewModel = viewModel,
                                bids = bids,
                                activeRole = effectiveRole
                            )
                        }
                        MainTab.LOAD_PLANNER -> {
                            // The load planner gets the loads, the return-truck posts and the
                            // effective role.
                            LoadPlannerTab(
                                viewModel = viewModel,
                                loads = loads,
                                returnPosts = returnTrucks,
                                activeRole = effectiveRole
                            )
                        }
                        MainTab.LIVE_TRACK -> {
                            // The tracked trip here comes from activeTrackTrip, not from the
                            // derived activeTrip. The POD action selects this tab before opening
                            // the sub-screen.
                            LiveTrackingTab(
                                viewModel = viewModel,
                                trips = trips,
                                strings = strings,
                                activeRole = effectiveRole,
                                onOpenWhatsAppAlerts = { viewModel.openWhatsAppAlertsScreen() },
                                onOpenTripPod = {
                                    viewModel.selectTab(MainTab.LIVE_TRACK)
                                    viewModel.openSubScreen(SubScreen.TRIP_POD)
                                },
                                tripRecord = activeTrackTrip,
                                telemetry = liveTelemetryState,
                                isBroadcasting = isBroadcastingGps,
                                isPinging = isPingingGps,
                                statusMessage = gpsStatusMessage,
                                breadcrumbs = gpsBreadcrumbs
                            )
                        }
                        MainTab.AI_CHAT -> {
                            // This context is the one passed to playVoiceInput by the voice
                            // button.
                            val context = androidx.compose.ui.platform.LocalContext.current
                            // The payout balance is the plain sum of all transaction amounts. For
                            // example, 500.0 and -200.0 give 300.0, and an empty list gives 0.0. A
                            // withdrawal request also hides the payout modal right away.
                            ChatAssistantScreen(
                                viewModel = viewModel,
                                activeTrip = activeTrip,
                                carrierPayoutWalletBalance = walletTransactions.sumOf { it.amount },
                                platformFeeAmount = 0.0,
                                onOpenAppAnalysis = { viewModel.openAppAnalysisScreen() },
                                showPayoutModal = showPayoutSheet,
                                onHidePayoutModal = { viewModel.setShowPayoutSheet(false) },
                                onRequestWithdrawal = { upi ->
                                    viewModel.requestWithdrawal(upi)
                                    viewModel.setShowPayoutSheet(false)
                                },
                                onOpenKycSafety = { viewModel.openKycScreen() },
                                onOpenWhatsAppAlerts = { viewModel.openWhatsAppAlertsScreen() },
                                onTakePhoto = { viewModel.showToast("Camera capture matrix initialized.") },
                                onAddAttachment = { viewModel.showToast("Opening file storage explorer...") },
                                onVoiceClick = { playVoiceInput(context) }
                            )
                        }
                        MainTab.ADMIN_CONSOLE -> {
                            // Collected only while the admin tab is composed, so the in-flight
                            // flag is observed only here.
                            val isSaving by viewModel.isOperationInFlight.collectAsStateWithLifecycle()
                            // Every admin callback forwards its arguments unchanged to the
                            // matching view model method; the console itself holds no writes.
                            AdminConsoleScreen(
                                directoryState = directoryState,
                                adminKycQueueState = adminKycQueueState,
                                adminWalletRequestsState = adminWalletRequestsState,
                                adminRecoveryRequestsState = adminRecoveryRequestsState,
                                isProcessingRecoveryAction = isProcessingRecoveryAction,
                                marketplaceLoadsState = marketplaceLoadsState,
                                platformFeeLedgerState = platformFeeLedgerState,
                                auditLogsState = auditLogsState,
                                inspectedUserTripsState = inspectedUserTripsState,
                                diagnosticReport = diagnosticReport,
                                isRunningDiagnostic = isRunningDiagnostic,
                                isSaving = isSaving,
                                onSyncDirectory = { viewModel.syncDirectory() },
                                onUpdateRole = { accountUid, accountEmail, accountName, phoneNumber, role, whatsapp ->
                                    viewModel.updateUserAccount(accountUid, accountEmail, accountName, phoneNumber, role, whatsapp)
                                },
                                onUpdateStatus = { accountUid, accountEmail, status ->
                                    viewModel.updateUserAccountStatus(accountUid, accountEmail, status)
                                },
                                onRunLedgerSettlementAudit = { viewModel.runLedgerSettlementAudit() },
                                onSyncAuditLog = { viewModel.syncAuditLog() },
                                onInspectUserLog = { accountUid, accountEmail ->
                                    viewModel.loadUserTripHistory(accountUid, accountEmail)
                                },
                                onClearInspectUserLog = { viewModel.clearUserTripHistory() },
                                onClearDiagnosticReport = { viewModel.clearDiagnosticReport() },
                                onShowToast = { msg -> viewModel.showToast(msg) },
                                onSendAdminMessage = { email, msg -> viewModel.sendAdminMessage(email, msg) },
                                onUpdateKycStatus = { uid, email, req, status, remark ->
                                    viewModel.updateAdminKycStatus(uid, email, req, status, remark)
                                },
                                onApproveWalletRequest = { reqId ->
                                    viewModel.approveWalletRequest(reqId)
                                },
                                onRejectWalletRequest = { reqId ->
                                    viewModel.rejectWalletRequest(reqId)
                                },
                                onForceRestoreVault = { targetUid, targetEmail, amount ->
                                    viewModel.forceRestoreVault(targetUid, targetEmail, amount)
                                },
                                onUpdateDuplicacyConfig = { emails, phones ->
                                    viewModel.updateDuplicacyConfig(emails, phones)
                                },
                                onUpdateSystemConfig = { config ->
                                    viewModel.updateSystemConfig(config)
                                },
                                onSystemSettingsUpdated = { force, ver, url, title, notes, percent, mandatoryGateEnabled, inappAdOverlaysEnabled, adBannerEnabled, adBannerImageUrl, adBannerRedirectUrl ->
                                    viewModel.updateSystemSettings(
                                        force, ver, url, title, notes, percent, mandatoryGateEnabled, inappAdOverlaysEnabled, adBannerEnabled, adBannerImageUrl, adBannerRedirectUrl
                                    )
                                },
                                onNotificationsBroadcasted = { title, message, criticalAlert ->
                                    viewModel.broadcastSystemNotification(title, message, criticalAlert)
                                },
                                onSendEmailBroadcast = { title, body, category, recipientRole ->
                                    viewModel.sendEmailBroadcast(title, body, category, recipientRole)
                                },
                                onOpenWebsiteUpdaterApis = {
                                    android.widget.Toast.makeText(context, "Updater server channel routing runs under CI/CD configuration.", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            )
                        }
                        MainTab.HOME -> {
                            // The dashboard gets the derived active trip, the open bid count and
                            // the full trips list.
                            HomeDashboardScreen(
                                viewModel = viewModel,
                                activeTrip = activeTrip,
                                activeRole = effectiveRole,
                                openBidsCount = openBidsCount,
                                trips = trips,
                                strings = strings
                            )
                        }
                    }
                }
            }
        }
    }
}
