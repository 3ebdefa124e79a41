/*
 * Provides private helpers that unwrap Compose `State` and `MutableState` holders, and the click
 * handlers that run from the shell's update dialog and account sheet. The read helpers return the
 * holder's current value. The write helpers assign a new value to a `MutableState` flag or number.
 * The handlers combine these helpers with `TruckwalaViewModel` calls. For example, update actions
 * read `SystemConfig` at click time, while account actions close the sheet and then ask the view
 * model to navigate. No state lives in this file: every holder is passed in by the caller.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.EmailNotificationRecord
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycRestrictionNotice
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
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.components.AppUpdatePreferences
import com.example.ui.components.openAppUpdateUrl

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

private fun readReportInitialScope(state: State<ReportUserScope>): ReportUserScope = state.value

private fun readActiveTripCode(state: State<String>): String = state.value

private fun readShowPayoutSheet(state: State<Boolean>): Boolean = state.value

private fun readIsAdmin(state: State<Boolean>): Boolean = state.value

private fun readPreviewRole(state: State<PortalRole>): PortalRole = state.value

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

private fun readSubmittingLoadId(state: State<String>): String = state.value

private fun readIsProcessingWalletTx(state: State<Boolean>): Boolean = state.value

private fun readDiagnosticReport(state: State<DuplicacyDiagnosticReport>): DuplicacyDiagnosticReport = state.value

private fun readIsRunningDiagnostic(state: State<Boolean>): Boolean = state.value

private fun readTrackableTrips(state: State<List<TripRecord>>): List<TripRecord> = state.value

private fun readActiveTrackTrip(state: State<TripRecord>): TripRecord = state.value

private fun readLiveTelemetry(state: State<LiveVehicleTelemetry>): LiveVehicleTelemetry = state.value

private fun readIsBroadcastingGps(state: State<Boolean>): Boolean = state.value

private fun readIsPingingGps(state: State<Boolean>): Boolean = state.value

private fun readGpsStatusMessage(state: State<String>): String = state.value

/**
 * Each breadcrumb is a pair of doubles returned in list order. This helper applies no filtering,
 * sorting or size limit.
 */
private fun readGpsBreadcrumbs(state: State<List<Pair<Double, Double>>>): List<Pair<Double, Double>> = state.value

private fun readProfileState(state: State<UiState<UserProfile>>): UiState<UserProfile> = state.value

private fun readOwnKycState(state: State<UiState<KycVerificationRecord>>): UiState<KycVerificationRecord> = state.value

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

private fun readKycRestrictionNotice(state: State<KycRestrictionNotice>): KycRestrictionNotice = state.value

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
