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
package com.example

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.TripRecord
import com.example.data.UserProfile
import com.example.data.signOutUser
import com.example.ui.MainTab
import com.example.ui.TruckwalaViewModel
import com.example.ui.i18n.AppLanguage
import com.example.ui.theme.appCanvasBg
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the account sheet state and false to lambda_68 before calling onOpenLanguagePicker, so
 * that state change is issued before the picker callback runs.
 */
private fun TruckwalaAuthenticatedShell_lambda_98_0(
    onOpenLanguagePicker: () -> Unit,
    showAccountSheet: MutableState<Boolean>
) {
    TruckwalaAuthenticatedShell_lambda_68(showAccountSheet, false)
    onOpenLanguagePicker()
}

/**
 * Follows the same order as the language helper: the account sheet state gets false first, then
 * the view model is asked to select MainTab.ADMIN.
 */
private fun TruckwalaAuthenticatedShell_lambda_100_0(
    viewModel: TruckwalaViewModel,
    showAccountSheet: MutableState<Boolean>
) {
    TruckwalaAuthenticatedShell_lambda_68(showAccountSheet, false)
    viewModel.selectTab(MainTab.ADMIN)
}

/**
 * Passes the coroutine scope through to signOutUser together with the credential manager; the
 * account sheet state is set through lambda_68 before sign-out starts.
 */
private fun TruckwalaAuthenticatedShell_lambda_101_0(
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    showAccountSheet: MutableState<Boolean>
) {
    TruckwalaAuthenticatedShell_lambda_68(showAccountSheet, false)
    signOutUser(credentialManager, scope)
}

/**
 * Works on the change-password dialog state rather than the account sheet, passing false to
 * lambda_74, then forwards message unchanged to viewModel.showToast.
 */
private fun TruckwalaAuthenticatedShell_lambda_107_0(
    viewModel: TruckwalaViewModel,
    showChangePasswordDialog: MutableState<Boolean>,
    message: String
) {
    TruckwalaAuthenticatedShell_lambda_74(showChangePasswordDialog, false)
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
fun BoxWithConstraintsScope.TruckwalaAuthenticatedShell_lambda_116(
    topSubtitle: String,
    photoUrl: String,
    profile: UserProfile,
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
    previewRole: State<UserRole?>,
    manualShowUpdateDialog: MutableState<Boolean>,
    subScreen: State<SubScreenState>,
    effectiveRole: State<UserRole?>,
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
    marketplaceBookings: List<BookingRecord>,
    bids: List<BidRecord>,
    loads: List<HaulerLoadRecord>,
    returnTrucks: List<ReturnTruckRecord>,
    directory: List<UserProfile>,
    auditLogs: List<AuditLogRecord>,
    activeLanguage: AppLanguage,
    fleetVehicles: List<FleetVehicleRecord>,
    fleetDrivers: List<FleetDriverRecord>,
    walletTransactions: List<WalletTransactionRecord>,
    platformFeeLedger: List<PlatformFeeRecord>,
    userWalletRequests: List<WalletTransactionRequestRecord>,
    currentUserId: String,
    tripsState: State<List<TripRecord>>,
    bidsState: State<List<BidRecord>>,
    loadsState: State<List<HaulerLoadRecord>>,
    showPayoutSheet: State<Boolean>,
    activeTrackTrip: State<TripRecord?>,
    isSubmittingKyc: State<Boolean>,
    liveTelemetry: State<LiveTelemetry?>,
    isSavingWhatsApp: State<Boolean>,
    isSavingEmailPrefs: State<Boolean>,
    reportInitialScope: State<String>,
    isProcessingWalletTx: State<Boolean>,
    isSubmittingBooking: State<Boolean>,
    trackableTrips: State<List<TripRecord>>,
    isBroadcastingGps: State<Boolean>,
    isPingingGps: State<Boolean>,
    gpsStatusMessage: State<String?>,
    gpsBreadcrumbs: State<List<GeoPoint>>,
    submittingLoadId: State<String?>,
    directoryState: State<List<UserProfile>>,
    marketplaceLoadsState: State<List<HaulerLoadRecord>>,
    adminKycQueueState: State<List<KycVerificationRecord>>,
    adminWalletRequestsState: State<List<WalletTransactionRequestRecord>>,
    adminRecoveryRequestsState: State<List<TakeASpotRequestRecord>>,
    isProcessingRecoveryAction: State<String?>,
    platformFeeLedgerState: State<List<PlatformFeeRecord>>,
    auditLogsState: State<List<AuditLogRecord>>,
    inspectedUserTripsState: State<List<TripRecord>>,
    diagnosticReport: State<String?>,
    isRunningDiagnostic: State<Boolean>
) {
    // Widths of 840dp and more use the expanded layout
    val isExpanded = maxWidth >= 840.dp
    // The snackbar host shows messages posted to snackbarHostState, and appCanvasBg fills the area
    // behind the bars. The scaffold's paddingValues go last to the body helper so the body can
    // keep clear of the top and bottom bars.
    Scaffold(
        topBar = {
            TruckwalaAuthenticatedShell_lambda_116_0(
                topSubtitle, photoUrl, profile, fallbackDisplayName, hasNewAppUpdate,
                unreadEmailCount, onOpenLanguagePicker, viewModel, installedVersionName,
                isMandatoryUpdate, context, systemConfig, currentKycStatus, isAdmin,
                showNotificationsSheet, showAccountSheet, previewMaintenanceScreen,
                previewRole, manualShowUpdateDialog, subScreen, effectiveRole
            )
        },
        bottomBar = {
            TruckwalaAuthenticatedShell_lambda_116_1(
                isExpanded, openBidsCount, trips, viewModel, allowedTabs, selectedTab
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = appCanvasBg
    ) { paddingValues ->
        TruckwalaAuthenticatedShell_lambda_116_3(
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
