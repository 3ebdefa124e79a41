/*
 * Holds the main UI's screen and session state as a ViewModel. Each private or internal
 * MutableStateFlow is paired with a public read-only StateFlow, so screens can observe the value
 * while only this class, or same-module code for the internal ones, can write it. Snackbar text
 * goes out as events through a SharedFlow, not as a held current value. Every backing field is
 * lateinit, so each must be assigned before its public getter is first read, or the read throws
 * UninitializedPropertyAccessException.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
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
import com.example.data.RoleInvite
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.Pair

/**
 * Extends ViewModel, so one instance outlives configuration changes of the screens that use it,
 * and the flows keep their values across them.
 */
class TruckwalaViewModel : ViewModel() {

    /**
     * Readable anywhere in the module but assignable only inside this class. Being lateinit, any
     * read before assignment throws.
     */
    internal lateinit var repository: TruckwalaRepository
        private set

    // ── GPS tracking job ────────────────────────────────────────────────────
    private var gpsBroadcastJob: Job? = null
    /**
     * Kept beside gpsBroadcastJob. As a nullable String it starts as null, meaning no trip id is
     * recorded yet.
     */
    private var broadcastingTripId: String? = null

    // Identity of the signed-in user
    private lateinit var currentUserId: String
    /**
     * Plain lateinit Strings rather than flows, so a later change to them is not pushed to
     * observers.
     */
    private lateinit var initialDisplayName: String

    // ── Navigation State ──────────────────────────────────────────────────────
    internal lateinit var _selectedTab: MutableStateFlow<MainTab>
    /**
     * The getter calls asStateFlow on every read and returns a new read-only wrapper each time.
     * All wrappers share the one backing flow, so every collector sees the same values.
     */
    val selectedTab: StateFlow<MainTab>
        get() = _selectedTab.asStateFlow()

    // ── Sub-screens ─────────────────────────────────────────────────────────
    private lateinit var _subScreen: MutableStateFlow<SubScreen>
    val subScreen: StateFlow<SubScreen>
        get() = _subScreen.asStateFlow()

    private lateinit var _reportInitialScope: MutableStateFlow<ReportUserScope>
    val reportInitialScope: StateFlow<ReportUserScope>
        get() = _reportInitialScope.asStateFlow()

    private lateinit var _activeTripCode: MutableStateFlow<String>
    val activeTripCode: StateFlow<String>
        get() = _activeTripCode.asStateFlow()

    private lateinit var _showPayoutSheet: MutableStateFlow<Boolean>
    val showPayoutSheet: StateFlow<Boolean>
        get() = _showPayoutSheet.asStateFlow()

    // Admin "Inspect User" view
    private lateinit var _inspectedUserId: MutableStateFlow<String>
    val inspectedUserId: StateFlow<String>
        get() = _inspectedUserId.asStateFlow()

    // Role preview override
    private lateinit var _previewRole: MutableStateFlow<PortalRole>
    val previewRole: StateFlow<PortalRole>
        get() = _previewRole.asStateFlow()

    /**
     * Has no public view. A MutableStateFlow only emits when the new value differs from the
     * current one, so writing 3 and then 3 again notifies collectors once.
     */
    private lateinit var _adminRetryTrigger: MutableStateFlow<Int>

    // ── Loading States ──────────────────────────────────────────────────────
    private lateinit var _isSubmittingBooking: MutableStateFlow<Boolean>
    val isSubmittingBooking: StateFlow<Boolean>
        get() = _isSubmittingBooking.asStateFlow()

    private lateinit var _diagnosticReport: MutableStateFlow<DuplicacyDiagnosticReport>
    val diagnosticReport: StateFlow<DuplicacyDiagnosticReport>
        get() = _diagnosticReport.asStateFlow()

    private lateinit var _isRunningDiagnostic: MutableStateFlow<Boolean>
    val isRunningDiagnostic: StateFlow<Boolean>
        get() = _isRunningDiagnostic.asStateFlow()

    private lateinit var _submittingLoadId: MutableStateFlow<String>
    val submittingLoadId: StateFlow<String>
        get() = _submittingLoadId.asStateFlow()

    private lateinit var _isProcessingWalletTx: MutableStateFlow<Boolean>
    val isProcessingWalletTx: StateFlow<Boolean>
        get() = _isProcessingWalletTx.asStateFlow()

    private lateinit var _isProcessingRecoveryAction: MutableStateFlow<Boolean>
    val isProcessingRecoveryAction: StateFlow<Boolean>
        get() = _isProcessingRecoveryAction.asStateFlow()

    /**
     * The GPS flows are internal so that same-module code can update broadcast status directly
     * without going through a method here.
     */
    internal lateinit var _isBroadcastingGps: MutableStateFlow<Boolean>
    val isBroadcastingGps: StateFlow<Boolean>
        get() = _isBroadcastingGps.asStateFlow()

    internal lateinit var _isPingingGps: MutableStateFlow<Boolean>
    val isPingingGps: StateFlow<Boolean>
        get() = _isPingingGps.asStateFlow()

    internal lateinit var _gpsStatusMessage: MutableStateFlow<String>
    val gpsStatusMessage: StateFlow<String>
        get() = _gpsStatusMessage.asStateFlow()

    /**
     * Compared by equals like any StateFlow value, so assigning a list equal to the current one
     * emits nothing. A new breadcrumb must produce a new, longer list before collectors see it.
     */
    internal lateinit var _gpsBreadcrumbs: MutableStateFlow<List<Pair<Double, Double>>>
    val gpsBreadcrumbs: StateFlow<List<Pair<Double, Double>>>
        get() = _gpsBreadcrumbs.asStateFlow()

    private lateinit var _isSubmittingKyc: MutableStateFlow<Boolean>
    val isSubmittingKyc: StateFlow<Boolean>
        get() = _isSubmittingKyc.asStateFlow()

    private lateinit var _isSavingWhatsApp: MutableStateFlow<Boolean>
    val isSavingWhatsApp: StateFlow<Boolean>
        get() = _isSavingWhatsApp.asStateFlow()

    private lateinit var _isSavingEmailPrefs: MutableStateFlow<Boolean>
    val isSavingEmailPrefs: StateFlow<Boolean>
        get() = _isSavingEmailPrefs.asStateFlow()

    private lateinit var _kycRestrictionNotice: MutableStateFlow<KycRestrictionNotice>
    val kycRestrictionNotice: StateFlow<KycRestrictionNotice>
        get() = _kycRestrictionNotice.asStateFlow()

    // ── Event flow for snackbar messages ──────────────────────────────────
    internal lateinit var _snackbarMessages: MutableSharedFlow<String>
    val snackbarMessages: SharedFlow<String>
        get() = _snackbarMessages.asSharedFlow()

    // ── State Streams ─────────────────────────────────────────────────────
    private lateinit var profileState: StateFlow<UiState<UserProfile>>
    /**
     * These are read-only StateFlow types, so nothing can be written through them here. Their
     * values come entirely from whichever flow is assigned.
     */
    private lateinit var adminGrantState: StateFlow<Boolean>
    /**
     * Nullable element, so a present stream can still carry null as its value.
     */
    private lateinit var ownRoleInviteState: StateFlow<RoleInvite?>
    private lateinit var isAdmin: StateFlow<Boolean>

    // ── Role Preview ────────────────────────────────────────────────────────
    private lateinit var effectiveRole: StateFlow<PortalRole>
    /**
     * Typed as a list, so it also fixes the order in which tabs are offered. The list may be
     * empty.
     */
    private lateinit var allowedTabs: StateFlow<List<MainTab>>
    private lateinit var systemConfigState: StateFlow<SystemConfig>
    private lateinit var managedDirectoryState: StateFlow<UiState<List<ManagedDirectoryUser>>>
    private lateinit var auditLogsState: StateFlow<UiState<List<AuditLogEntry>>>
    private lateinit var platformFeeLedgerState: StateFlow<UiState<List<PlatformFeeLedgerEntry>>>
    private lateinit var inspectedUserTripsState: StateFlow<UiState<List<TripRecord>>>
    private lateinit var marketplaceLoadsState: StateFlow<UiState<List<MarketplaceLoad>>>
    /**
     * Nullable inside UiState, so a finished load can still hold no record. Observers must handle
     * null separately from the loading and error cases.
     */
    private lateinit var ownKycState: StateFlow<UiState<KycVerificationRecord?>>
    private lateinit var adminKycQueueState: StateFlow<UiState<List<KycVerificationRecord>>>
    private lateinit var whatsappAlertsState: StateFlow<UiState<List<WhatsAppAlertRecord>>>
    private lateinit var emailNotificationsState: StateFlow<UiState<List<EmailNotificationRecord>>>
    private lateinit var tripsState: StateFlow<UiState<List<TripRecord>>>
    private lateinit var bidsState: StateFlow<UiState<List<CarrierBid>>>
    private lateinit var loadsState: StateFlow<UiState<List<LoadItem>>>
    private lateinit var returnTrucksState: StateFlow<UiState<List<ReturnTruckPost>>>
    private lateinit var fleetVehiclesState: StateFlow<UiState<List<FleetVehicle>>>
    private lateinit var fleetDriversState: StateFlow<UiState<List<FleetDriver>>>
    private lateinit var walletTransactionsState: StateFlow<UiState<List<WalletTransaction>>>
    private lateinit var userWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>>
    private lateinit var adminWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>>
    private lateinit var adminRecoveryRequestsState: StateFlow<UiState<List<PasswordRecoveryRequest>>>
    /**
     * Holds the list directly rather than inside UiState, so this stream cannot express loading or
     * error, only the current trips, possibly an empty list.
     */
    private lateinit var trackableTripsState: StateFlow<List<TripRecord>>

    /** The active tracked trip. */
    private lateinit var activeTrackTrip: StateFlow<TripRecord?>

    /** Live vehicle telemetry. */
    private lateinit var liveTelemetryState: StateFlow<LiveVehicleTelemetry?>

    /**
     * Private companion, so TAG is visible only within this class. Being const, it is a
     * compile-time String constant.
     */
    private companion object {
        const val TAG = "TruckwalaVM"
    }
}
