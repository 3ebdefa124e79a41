/*
 * Holds the screen state for a role-based freight app: navigation choices, busy flags and a set of
 * repository streams, each wrapped in a UiState and cached with stateIn in viewModelScope. Admin
 * status comes from a grant stream, a bootstrapped-admin check and the user's own role invite.
 * That status drives the effective role, the allowed tabs and whether admin-only streams are
 * requested with enabled set to true. Tracking merges booked trips with marketplace loads (for
 * admins only), picks the one matching the active trip code and follows its live telemetry. On
 * creation the init block prepares the workspace, then syncs, backfills and cleans duplicates in
 * that order, and keeps the selected tab inside the allowed set.
 *
 * Screen actions become repository calls launched in viewModelScope, and each outcome is reported
 * as a one-line message on the shared snackbar flow. Most admin actions first read the isAdmin
 * flag and return silently when it is false. Money, booking and fleet actions first ask
 * KycAccessPolicy whether they are allowed; a blocking notice is stored in _kycRestrictionNotice
 * and also sent to the snackbar flow. Busy flags are set before launch and cleared in finally, so
 * a repeat call while one is in flight returns without starting another. Live GPS has two paths:
 * startLiveGpsBroadcast runs a long-lived loop stored in gpsBroadcastJob, and pingLiveGpsOnce does
 * a single capture guarded by a busy flag.
 */
package com.example.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.EmailNotificationRecord
import com.example.data.EmailNotificationType
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycAccessPolicy
import com.example.data.KycRestrictionNotice
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.LiveGpsLocationTracker
import com.example.data.LiveVehicleTelemetry
import com.example.data.LoadItem
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.PasswordRecoveryRequest
import com.example.data.PlatformFeeCalculator
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.PlatformFeeMode
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.ReturnTruckPost
import com.example.data.RoleInvite
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.TruckwalaRepository
import com.example.data.UserProfile
import com.example.data.VehicleOption
import com.example.data.WalletApprovalRequest
import com.example.data.WalletRequestType
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import com.example.data.WhatsAppAlertType
import com.example.data.defaultEmailAlertTypes
import com.example.data.isValidUpiVpa
import com.example.data.normalizeEmailDocId
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes the signed-in user's id plus the fallback display name, email, role and WhatsApp
 * preference. These seed ensureInitialWorkspace and act as fallbacks until the profile stream
 * delivers, and the fallback email also keys the role invite lookup. Every stream below uses
 * viewModelScope with WhileSubscribed(5000), so an upstream keeps running for five seconds after
 * its last collector leaves and a quick resubscribe reuses it. Property initializers and init
 * blocks run in the order they appear, so anything that reads another property must be declared
 * after it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TruckwalaViewModel(
    /**
     * Readable anywhere in the module: the ui helper files reach the repository through it.
     */
    internal val repository: TruckwalaRepository,
    val currentUserId: String,
    fallbackDisplayName: String,
    fallbackEmail: String,
    initialRole: PortalRole,
    initialWhatsappUpdates: Boolean
) : ViewModel() {

    /**
     * Plain Strings rather than flows, so a later change to them is not pushed to observers. The
     * display name is used as the shipper, operator or driver name only when the loaded profile
     * has no non-blank display name.
     */
    private val initialDisplayName: String = fallbackDisplayName
    private val initialEmail: String = fallbackEmail

    // ── GPS tracking job ────────────────────────────────────────────────────
    /**
     * Holds the running broadcast coroutine so that a new start, a stop or onCleared can cancel
     * it, which keeps at most one loop tied to this field.
     */
    private var gpsBroadcastJob: Job? = null
    /**
     * Kept so stopLiveGpsBroadcast can still stop backend tracking when it is called with a null
     * trip.
     */
    private var broadcastingTripId: String? = null

    /**
     * Starts on BOOK_TRUCK, but the collector in init replaces it with the first allowed tab as
     * soon as the role's tab list excludes it.
     */
    internal val _selectedTab = MutableStateFlow(MainTab.BOOK_TRUCK)
    val selectedTab: StateFlow<MainTab> = _selectedTab.asStateFlow()

    /**
     * NONE means no sub-screen is open. Switching tabs through any path here resets it to NONE.
     */
    private val _subScreen = MutableStateFlow(SubScreen.NONE)
    val subScreen: StateFlow<SubScreen> = _subScreen.asStateFlow()

    /**
     * Holds the scope handed to openReportsScreen until closeSubScreen clears it; null means no
     * preset scope.
     */
    private val _reportInitialScope = MutableStateFlow<ReportUserScope?>(null)
    val reportInitialScope: StateFlow<ReportUserScope?> = _reportInitialScope.asStateFlow()

    // Tracking selection for trucks
    private val _activeTripCode = MutableStateFlow("#TW-8842")
    val activeTripCode: StateFlow<String> = _activeTripCode.asStateFlow()

    // Payout sheet visibility
    private val _showPayoutSheet = MutableStateFlow(false)
    val showPayoutSheet: StateFlow<Boolean> = _showPayoutSheet.asStateFlow()

    // User whose trips are being inspected (Admin only)
    private val _inspectedUserId = MutableStateFlow<String?>(null)
    val inspectedUserId: StateFlow<String?> = _inspectedUserId.asStateFlow()

    /** Admin-only: temporarily preview another portal role's workspace (null = System Admin). */
    private val _previewRole = MutableStateFlow<PortalRole?>(null)
    /**
     * effectiveRole reads this only while the user is an admin; for anyone else a preview role set
     * here has no effect on role or tabs. ADMIN is never stored here, because setPreviewRole maps
     * ADMIN to null before writing.
     */
    val previewRole: StateFlow<PortalRole?> = _previewRole.asStateFlow()

    /**
     * Every admin-gated combine reads this. MutableStateFlow drops equal values, so only a change
     * to a new number re-runs those combines and restarts their queries through flatMapLatest.
     */
    private val _adminRetryTrigger = MutableStateFlow(0)

    /**
     * Rejects a second postLoadBooking while one is in flight; the finally block clears it after
     * success, failure or cancellation.
     */
    private val _isSubmittingBooking = MutableStateFlow(false)
    val isSubmittingBooking: StateFlow<Boolean> = _isSubmittingBooking.asStateFlow()

    // Duplicacy diagnostic / cleanup report state
    /**
     * Set only when a diagnostic succeeds, so a failed run leaves the previous report in place.
     */
    private val _diagnosticReport = MutableStateFlow<DuplicacyDiagnosticReport?>(null)
    val diagnosticReport: StateFlow<DuplicacyDiagnosticReport?> = _diagnosticReport.asStateFlow()

    private val _isRunningDiagnostic = MutableStateFlow(false)
    val isRunningDiagnostic: StateFlow<Boolean> = _isRunningDiagnostic.asStateFlow()

    /**
     * A nullable id rather than a Boolean, so a screen can tell which single load is busy.
     */
    private val _submittingLoadId = MutableStateFlow<String?>(null)
    val submittingLoadId: StateFlow<String?> = _submittingLoadId.asStateFlow()

    // Wallet recharge / UPI request guard (prevents duplicate submits)
    private val _isProcessingWalletTx = MutableStateFlow(false)
    val isProcessingWalletTx: StateFlow<Boolean> = _isProcessingWalletTx.asStateFlow()
    /**
     * Busy flag for adminReviewPasswordRecoveryRequest, following the same set-before-launch,
     * clear-in-finally pattern as _isSubmittingKyc.
     */
    private val _isProcessingRecoveryAction = MutableStateFlow(false)
    val isProcessingRecoveryAction: StateFlow<Boolean> = _isProcessingRecoveryAction.asStateFlow()

    // GPS states
    /**
     * The GPS flows are internal so that same-module code can update broadcast status directly
     * without going through a method here. Becomes true when a broadcast starts and false in
     * stopLiveGpsBroadcast.
     */
    internal val _isBroadcastingGps = MutableStateFlow(false)
    val isBroadcastingGps: StateFlow<Boolean> = _isBroadcastingGps.asStateFlow()

    /**
     * Set to true when a ping starts; while it is true, further ping requests return at once.
     */
    internal val _isPingingGps = MutableStateFlow(false)
    val isPingingGps: StateFlow<Boolean> = _isPingingGps.asStateFlow()

    internal val _gpsStatusMessage = MutableStateFlow<String?>("GPS idle. Select a trip and start live sharing.")
    val gpsStatusMessage: StateFlow<String?> = _gpsStatusMessage.asStateFlow()

    // Live GPS track breadcrumbs (accumulated live coordinates)
    internal val _gpsBreadcrumbs = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())
    /**
     * Collectors are notified only when a different list is assigned, because a StateFlow does not
     * re-emit a value equal to the current one.
     */
    val gpsBreadcrumbs: StateFlow<List<Pair<Double, Double>>> = _gpsBreadcrumbs.asStateFlow()
    private val _isSubmittingKyc = MutableStateFlow(false)
    val isSubmittingKyc: StateFlow<Boolean> = _isSubmittingKyc.asStateFlow()

    /**
     * Each flag stays true from the start of a save until its coroutine ends, whether it succeeds,
     * fails or is cancelled.
     */
    private val _isSavingWhatsApp = MutableStateFlow(false)
    val isSavingWhatsApp: StateFlow<Boolean> = _isSavingWhatsApp.asStateFlow()
    private val _isSavingEmailPrefs = MutableStateFlow(false)
    val isSavingEmailPrefs: StateFlow<Boolean> = _isSavingEmailPrefs.asStateFlow()

    private val _kycRestrictionNotice = MutableStateFlow<KycRestrictionNotice?>(null)
    val kycRestrictionNotice: StateFlow<KycRestrictionNotice?> = _kycRestrictionNotice.asStateFlow()

    // Snackbar event channel
    /**
     * No replay, so messages emitted while nobody collects are lost. With collectors attached,
     * tryEmit succeeds until ten messages sit unconsumed; after that it returns false and the
     * message is dropped, because the default overflow policy suspends and tryEmit cannot suspend.
     */
    internal val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 10)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    // Domain streams for reactive loading and error states.
    val profileState: StateFlow<UiState<UserProfile>> =
        repository.observeProfile(currentUserId)
            .map<UserProfile, UiState<UserProfile>> { UiState.Success(it) }
            .catch { emitStreamError(it, "profile") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    // Admin access comes from the admin grant, the bootstrapped-admin flag or an active
    // admin invite; the profile role alone does not unlock it.
    val adminGrantState: StateFlow<Boolean> =
        repository.observeAdminGrant(currentUserId)
            .catch { emit(false) }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                repository.isCurrentUserBootstrappedAdmin(),
            )
    /**
     * Starts as null, so admin access through an invite appears only after the first invite
     * arrives; the email it looks up is fixed at construction. An error counts as no invite.
     */
    val ownRoleInviteState: StateFlow<RoleInvite?> =
        repository.observeOwnRoleInvite(initialEmail)
            .catch { emit(null) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Re-evaluated whenever the grant or the invite changes. Example: an invite whose role equals
     * ADMIN's apiValue but whose accountStatus is anything other than "ACTIVE" gives false, unless
     * the grant or the bootstrap check is true; the same invite with "ACTIVE" gives true. Read
     * through value at call time, so each action checks admin status once, when it is invoked.
     */
    val isAdmin: StateFlow<Boolean> = combine(
        adminGrantState,
        ownRoleInviteState,
    ) { hasGrant, ownInvite ->
        repository.isCurrentUserBootstrappedAdmin() ||
            hasGrant ||
            (ownInvite != null && ownInvite.role == PortalRole.ADMIN.apiValue && ownInvite.accountStatus == "ACTIVE")
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        repository.isCurrentUserBootstrappedAdmin(),
    )

    /**
     * Resolves the role the UI acts as. It is seeded with ADMIN for a bootstrapped admin and with
     * initialRole otherwise, so the first tab list is right before any stream emits. Admin status
     * wins over the profile's stored role; while the profile is still Loading or has failed, the
     * constructor's initialRole is used instead.
     */
    val effectiveRole: StateFlow<PortalRole> = combine(
        profileState,
        isAdmin,
        previewRole,
    ) { profileState, isAdmin, override ->
        com.example.ui.effectiveRole(profileState, isAdmin, override, initialRole)
    }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            if (repository.isCurrentUserBootstrappedAdmin()) PortalRole.ADMIN else initialRole,
        )

    /**
     * Recomputed on every role change. Its collector in init keeps this chain subscribed for the
     * whole life of the ViewModel, and with it effectiveRole, isAdmin and the profile stream.
     */
    val allowedTabs: StateFlow<List<MainTab>> = effectiveRole
        .map { tabsForRole(it) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            tabsForRole(if (repository.isCurrentUserBootstrappedAdmin()) PortalRole.ADMIN else initialRole),
        )

    /**
     * Any upstream error is replaced by a default SystemConfig(), so readers always get a value,
     * never an error state.
     */
    val systemConfigState: StateFlow<SystemConfig> = repository.observeSystemConfig()
        .catch { TruckwalaViewModelSystemConfigStateCatch().invoke(this, it) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            SystemConfig(),
        )
    // Administration streams follow the admin flag and restart on every retry trigger.
    val managedDirectoryState: StateFlow<UiState<List<ManagedDirectoryUser>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, retry -> managedDirectoryAdmin(isAdmin, retry) }
        .flatMapLatest { enabled ->
            flow<UiState<List<ManagedDirectoryUser>>> { ManagedDirectoryStream(this@TruckwalaViewModel)(this, enabled) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val auditLogsState: StateFlow<UiState<List<AuditLogEntry>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            flow<UiState<List<AuditLogEntry>>> { AuditLogStream(this@TruckwalaViewModel)(this, enabled) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val platformFeeLedgerState: StateFlow<UiState<List<PlatformFeeLedgerEntry>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, retry -> platformFeeLedgerAdmin(isAdmin, retry) }
        .flatMapLatest { enabled ->
            flow<UiState<List<PlatformFeeLedgerEntry>>> { PlatformFeeLedgerStream(this@TruckwalaViewModel)(this, enabled) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Combines admin status with the inspected id; a change to either cancels the previous trip
     * query and starts a new one. Non-admins, and admins with no user selected, get a constant
     * empty success, which is also the initial value, so they never see Loading here.
     */
    val inspectedUserTripsState: StateFlow<UiState<List<TripRecord>>> = combine(
        isAdmin,
        _inspectedUserId,
    ) { isAdmin, userId -> inspectedTargetUid(isAdmin, userId) }
        .flatMapLatest { targetUid ->
            flow<UiState<List<TripRecord>>> { InspectedTripsStream(this@TruckwalaViewModel)(this, targetUid) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Success(emptyList()))

    /**
     * Not gated on admin status: every user subscribes to marketplace loads, though
     * trackableTripsState uses them only for admins.
     */
    val marketplaceLoadsState: StateFlow<UiState<List<MarketplaceLoad>>> =
        repository.observeMarketplaceLoads()
            .map<List<MarketplaceLoad>, UiState<List<MarketplaceLoad>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "marketplace bookings") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Success(null) differs from Loading here: it means the stream delivered and no record exists
     * yet. Once this succeeds, currentEffectiveKycStatus prefers it over the profile's kycStatus.
     */
    val ownKycState: StateFlow<UiState<KycVerificationRecord?>> =
        repository.observeOwnKyc(currentUserId)
            .map<KycVerificationRecord?, UiState<KycVerificationRecord?>> { UiState.Success(it) }
            .catch { emitStreamError(it, "KYC profile") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val adminKycQueueState: StateFlow<UiState<List<KycVerificationRecord>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            flow<UiState<List<KycVerificationRecord>>> { AdminKycQueueStream(this@TruckwalaViewModel)(this, enabled) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Keyed by the current user rather than admin status, so it runs for every role.
     */
    val whatsappAlertsState: StateFlow<UiState<List<WhatsAppAlertRecord>>> =
        repository.observeWhatsAppAlerts(currentUserId)
            .map<List<WhatsAppAlertRecord>, UiState<List<WhatsAppAlertRecord>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "WhatsApp alerts") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val emailNotificationsState: StateFlow<UiState<List<EmailNotificationRecord>>> =
        repository.observeEmailNotifications(currentUserId)
            .map<List<EmailNotificationRecord>, UiState<List<EmailNotificationRecord>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "auto email notifications") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Covers only the user's own trips; an admin's view of another user's trips comes from
     * inspectedUserTripsState.
     */
    val tripsState: StateFlow<UiState<List<TripRecord>>> = TripRecordsStateFlow(repository.observeTrips(currentUserId))
        .catch { emitStreamError(it, "trips") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val bidsState: StateFlow<UiState<List<CarrierBid>>> = CarrierBidsStateFlow(repository.observeBids(currentUserId))
        .catch { emitStreamError(it, "bids") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val loadsState: StateFlow<UiState<List<LoadItem>>> = LoadItemsStateFlow(repository.observeLoads(currentUserId))
        .catch { emitStreamError(it, "loads") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val returnTrucksState: StateFlow<UiState<List<ReturnTruckPost>>> = repository.observeReturnTrucks(currentUserId)
        .map<List<ReturnTruckPost>, UiState<List<ReturnTruckPost>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "return trucks") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val fleetVehiclesState: StateFlow<UiState<List<FleetVehicle>>> = repository.observeFleetVehicles(currentUserId)
        .map<List<FleetVehicle>, UiState<List<FleetVehicle>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "fleet vehicles") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Loaded driver roster; only its Success state adds a count to the KYC check in
     * saveFleetDriver.
     */
    val fleetDriversState: StateFlow<UiState<List<FleetDriver>>> = repository.observeFleetDrivers(currentUserId)
        .map<List<FleetDriver>, UiState<List<FleetDriver>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "fleet drivers") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val walletTransactionsState: StateFlow<UiState<List<WalletTransaction>>> =
        repository.observeWalletTransactions(currentUserId)
            .map<List<WalletTransaction>, UiState<List<WalletTransaction>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "wallet passbook") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val userWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>> =
        repository.observeUserWalletRequests(currentUserId)
            .map<List<WalletApprovalRequest>, UiState<List<WalletApprovalRequest>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "wallet approval requests") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Non-admins pass enabled=false, so they see whatever the repository returns for that case.
     * Bumping the retry trigger restarts the query after a caught error, because catch ends the
     * inner flow.
     */
    val adminWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observePendingWalletRequests(enabled = enabled)
                .map<List<WalletApprovalRequest>, UiState<List<WalletApprovalRequest>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "wallet requests queue") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Uses the same gating and retry path as the wallet queue, here for pending password recovery
     * requests.
     */
    val adminRecoveryRequestsState: StateFlow<UiState<List<PasswordRecoveryRequest>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observePendingPasswordRecoveryRequests(enabled = enabled)
                .map<List<PasswordRecoveryRequest>, UiState<List<PasswordRecoveryRequest>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "password recovery queue") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    // Designated tracked truck load (Marketplace Load or Booked Trip)
    /**
     * Holds the list directly rather than inside UiState, so this stream cannot express loading or
     * error, only the current trips, possibly an empty list. For admins, marketplace loads are
     * converted with toTripRecord and added; a loading or failed stream counts as no entries.
     */
    val trackableTripsState: StateFlow<List<TripRecord>> = combine(
        tripsState,
        marketplaceLoadsState,
        isAdmin,
    ) { tripsState, marketplaceLoadsState, isAdmin ->
        TruckwalaViewModelTrackableTripsState().invoke(tripsState, marketplaceLoadsState, isAdmin)
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null when no trackable trip has the selected code, for instance while trips are still
     * loading.
     */
    val activeTrackTrip: StateFlow<TripRecord?> = combine(
        trackableTripsState,
        activeTripCode,
    ) { trips, code -> trips.firstOrNull { it.tripCode == code } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Follows the trip id, the key the broadcast publishes under; an update to the same trip keeps
     * the listener, and flatMapLatest cancels the subscription for the previous trip before
     * following the new one.
     */
    val liveTelemetryState: StateFlow<LiveVehicleTelemetry?> = activeTrackTrip
        .map { it?.id }
        .distinctUntilChanged()
        .flatMapLatest { tripId ->
            if (tripId == null) {
                // No selected trip means no telemetry, emitted as a single null.
                flowOf(null)
            } else {
                repository.observeLiveVehicleTelemetry(tripId).catch { emit(null) }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        // Runs once per ViewModel, and the steps inside run in sequence in one coroutine. Sync,
        // backfill and cleanup start only after ensureInitialWorkspace has returned.
        viewModelScope.launch {
            val result = repository.ensureInitialWorkspace(
                firebaseUserId = currentUserId,
                displayName = initialDisplayName,
                email = initialEmail,
                role = initialRole,
                whatsappUpdatesEnabled = initialWhatsappUpdates
            )

            // Every follow-up step depends on a prepared workspace, so all of them are skipped on
            // failure.
            if (result.isSuccess) {
                // One-time synchronization once the workspace is ready
                val profile = (profileState.value as? UiState.Success)?.data

                // profileState.value is a snapshot taken at this moment. If the profile has not
                // loaded yet, or its name is blank, the constructor's display name is used
                // instead. Example: a profile name of "   " falls back to initialDisplayName.
                val activeName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName
                repository.syncUserTripsToMarketplace(currentUserId, activeName)

                // Only the bootstrapped-admin check gates the backfill; an admin by grant or
                // invite alone does not trigger it.
                if (repository.isCurrentUserBootstrappedAdmin()) {
                    repository.adminBackfillAllBookingsToMarketplace()
                }

                // Auto duplicate check and cleanup
                val cleanupResult = repository.diagnoseAndCleanUserDuplicates(currentUserId, autoFix = true)
                // A failed cleanup leaves any earlier report in place and shows no message.
                if (cleanupResult.isSuccess) {
                    // getOrThrow cannot throw here because isSuccess was checked just above.
                    val report = cleanupResult.getOrThrow()
                    _diagnosticReport.value = report
                    // The report is stored even when nothing was deleted, but the snackbar appears
                    // only for a positive count. Example: 3 deletions give "Auto-cleaned 3
                    // duplicate record(s) from Trips/Loads.".
                    if (report.totalDuplicatesDeleted > 0) {
                        _snackbarMessages.tryEmit("Auto-cleaned ${report.totalDuplicatesDeleted} duplicate record(s) from Trips/Loads.")
                    }
                }
            }

            // exceptionOrNull is null for a successful result, so this reports only a workspace
            // failure; errors from the later steps are not reported here.
            result.exceptionOrNull()?.let { error ->
                _snackbarMessages.tryEmit(error.localizedMessage ?: "Failed to initialize workspace")
            }
        }

        // Keep the selected tab within the tabs allowed for the current role.
        viewModelScope.launch {
            // allowedTabs is a StateFlow, so this collector runs at once with the current list and
            // then on every distinct change.
            allowedTabs.collect { tabs ->
                if (_selectedTab.value !in tabs) {
                    // An empty tab list falls back to BOOK_TRUCK.
                    _selectedTab.value = tabs.firstOrNull() ?: MainTab.BOOK_TRUCK
                }
            }
        }

    }

    /*
     * Holds the screen state for the app's portal as read-only StateFlows backed by private mutable
     * flows: the selected tab, the sub-screen, the admin role preview and the data streams. The
     * streams themselves are declared as typed UiState lists or records. The visible logic covers four
     * jobs: merging user profiles with role invites into one sorted directory, mapping each portal
     * role to its bottom-nav tabs, turning a failed stream into a UiState.Error, and letting an admin
     * switch the workspace preview. Previewing a role resets navigation and reports the change through
     * the snackbar flow.
     */

    /** Merges all user profiles with role invites into the managed directory list. */
    internal fun mergeDirectoryEntries(
        users: List<UserProfile>,
        invites: List<RoleInvite>,
    ): List<ManagedDirectoryUser> {
        // The key falls back to the lowercased invite id when the email does not normalize. With
        // associateBy, the last invite wins when two invites share a key.
        val inviteByEmail = invites.associateBy { invite ->
            normalizeEmailDocId(invite.email) ?: invite.id.lowercase()
        }
        // Holds the normalized emails of real users so the invite loop can skip invites that a
        // profile already covers.
        val seenEmails = mutableSetOf<String>()
        val merged = mutableListOf<ManagedDirectoryUser>()

        for (user in users) {
            // A blank id falls back to userId, and the result fills both the key and userId of the
            // entry.
            val id = user.id.ifBlank { user.userId }
            val email = normalizeEmailDocId(user.email)
            // Users whose email does not normalize are not recorded, so they can never suppress an
            // invite row. They are also never flagged as hasRoleInvite.
            if (email != null) seenEmails.add(email)
            // Profile rows are always marked linkedGoogleAccount, while hasRoleInvite is set only
            // when an invite exists under the same normalized email.
            merged.add(
                ManagedDirectoryUser(
                    key = id,
                    userId = id,
                    displayName = user.displayName.ifBlank { "Truckwala Partner" },
                    email = user.email,
                    role = PortalRole.fromApi(user.role),
                    accountStatus = user.accountStatus.ifBlank { "ACTIVE" },
                    walletBalance = user.walletBalance,
                    fastagBalance = user.fastagBalance,
                    linkedGoogleAccount = true,
                    hasRoleInvite = email != null && inviteByEmail.containsKey(email),
                ),
            )
        }

        for (invite in invites) {
            // Uses the same key rule as inviteByEmail, so the duplicate check and the
            // hasRoleInvite lookup agree on which invite matches which user.
            val email = normalizeEmailDocId(invite.email) ?: invite.id.lowercase()
            if (email in seenEmails) continue
            merged.add(
                ManagedDirectoryUser(
                    key = "invite:$email",
                    userId = invite.linkedUserId.takeIf { id -> id.isNotBlank() && users.any { it.id == id } },
                    displayName = invite.displayName.ifBlank { "Invited Partner" },
                    email = invite.email.ifBlank { email },
                    role = PortalRole.fromApi(invite.role),
                    accountStatus = invite.accountStatus.ifBlank { "ACTIVE" },
                    walletBalance = invite.walletBalance,
                    fastagBalance = invite.fastagBalance,
                    linkedGoogleAccount = false,
                    hasRoleInvite = true,
                ),
            )
        }

        // Sort keys in priority order are: current user first, then admins, then profile rows
        // before invite-only rows, then display name ignoring case. For example, an invite-only
        // admin "Zed" sorts before a linked shipper "Amy", because role is compared before link
        // status.
        return merged.sortedWith(
            compareBy<ManagedDirectoryUser>(
                { if (it.userId == currentUserId) 0 else 1 },
                { if (it.role == PortalRole.ADMIN) 0 else 1 },
                { if (it.linkedGoogleAccount) 0 else 1 },
                { it.displayName.lowercase() },
            ),
        )
    }

    /** Bottom-nav tabs available to each portal role. */
    private fun tabsForRole(role: PortalRole): List<MainTab> = when (role) {
        // Admins get all five tabs, including ADMIN. Order matters here, because setPreviewRole
        // lands on the first entry of each list.
        PortalRole.ADMIN -> listOf(
            MainTab.BOOK_TRUCK,
            MainTab.BIDS_QUOTES,
            MainTab.LIVE_TRACK,
            MainTab.LOAD_BOARD,
            MainTab.ADMIN,
        )
        // A previewed shipper lands on BOOK_TRUCK.
        PortalRole.SHIPPER -> listOf(MainTab.BOOK_TRUCK, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK)
        // A previewed fleet owner lands on LOAD_BOARD rather than FLEET.
        PortalRole.FLEET_OWNER -> listOf(MainTab.LOAD_BOARD, MainTab.FLEET, MainTab.BIDS_QUOTES, MainTab.LIVE_TRACK)
        // The when has no else branch, so a new PortalRole value will not compile until it gets a
        // tab list here.
        PortalRole.PILOT_DRIVER -> listOf(MainTab.LIVE_TRACK, MainTab.LOAD_BOARD, MainTab.FLEET)
    }

    /**
     * Emits an error state for a failed stream, preferring the first Firestore exception in the
     * cause chain. Cancellation without a Firestore cause is rethrown.
     */
    internal suspend fun <T> FlowCollector<UiState<T>>.emitStreamError(
        error: Throwable,
        entityLabel: String,
    ) {
        // Walks error, then its cause, and so on until a null cause. It takes the first
        // FirebaseFirestoreException anywhere in that chain, even when it is wrapped several
        // levels deep.
        val firestore = generateSequence(error) { it.cause }
            .firstOrNull(TruckwalaViewModelFirestoreErrorFilter) as FirebaseFirestoreException?
        // Plain cancellation is rethrown so coroutine cancellation propagates instead of showing
        // as a UI error. A cancellation that wraps a Firestore exception is still reported as an
        // error.
        if (firestore == null && error is CancellationException) throw error
        val cause = firestore ?: error
        Log.w(TAG, "Error observing $entityLabel", cause)
        // When the chosen throwable has no message, the text falls back to naming the entity, such
        // as "Unable to sync trips".
        emit(UiState.Error(cause.message ?: "Unable to sync $entityLabel"))
    }

    /** Re-subscribes admin streams. */
    fun retryAdminStreams() {
        // Each call yields a new value, and StateFlow only emits values that differ from the
        // current one. Setting a constant here instead would not re-trigger the streams.
        _adminRetryTrigger.value = _adminRetryTrigger.value + 1
    }

    /** Switch admin workspace preview to another portal role (ADMIN or null returns to full admin). */
    fun setPreviewRole(role: PortalRole?) {
        // When isAdmin is false, preview requests are ignored without any snackbar.
        if (!isAdmin.value) return
        // Passing ADMIN or null both return to the full admin view.
        val next = if (role == PortalRole.ADMIN) null else role
        _previewRole.value = next
        // Clears any open sub-screen, since it may belong to a tab the new role cannot see.
        _subScreen.value = SubScreen.NONE
        if (next == null) {
            _snackbarMessages.tryEmit("Returned to full System Admin view.")
        } else {
            // Every role's tab list is non-empty, so first() always has a tab to select. In the
            // null branch the current tab is left unchanged.
            _selectedTab.value = tabsForRole(next).first()
            _snackbarMessages.tryEmit("Previewing ${next.label} workspace permissions.")
        }
    }

    /**
     * Returns true only for an admin whose state is an Error with one of four phrases, matched
     * after lowercasing. For example, "Could Not Load Accounts: timeout" gives true, while any
     * error seen by a non-admin gives false.
     */
    fun isManagedAccountsUnavailable(state: UiState<List<ManagedDirectoryUser>>): Boolean {
        if (!isAdmin.value || state !is UiState.Error) return false
        val msg = state.message.lowercase()
        return msg.contains("getmanageddirectory not found") ||
            msg.contains("operation not permitted") ||
            msg.contains("accounts api unavailable") ||
            msg.contains("could not load accounts")
    }

    fun selectTab(tab: MainTab) {
        // An admin who is previewing another role may have ADMIN missing from allowedTabs, since
        // that list follows the preview. Clearing the preview here restores admin access before
        // the allowedTabs check can refuse the tab.
        if (tab == MainTab.ADMIN && isAdmin.value && _previewRole.value != null) {
            _previewRole.value = null
            _subScreen.value = SubScreen.NONE
            _selectedTab.value = MainTab.ADMIN
            return
        }
        // A refused tab leaves the current tab and sub-screen unchanged and shows a snackbar
        // naming the effective role's label.
        if (tab !in allowedTabs.value) {
            _snackbarMessages.tryEmit("Your role (${effectiveRole.value.label}) does not include ${tab.navLabel}.")
            return
        }
        _subScreen.value = SubScreen.NONE
        _selectedTab.value = tab
    }

    fun openSubScreen(screen: SubScreen) {
        // Only APP_ANALYSIS is gated here; it uses the same admin check and message as
        // openAppAnalysisScreen.
        if (screen == SubScreen.APP_ANALYSIS && !isAdmin.value) {
            _snackbarMessages.tryEmit("Admin permission required to access Full App Features Analysis (PDF).")
            return
        }
        _subScreen.value = screen
    }

    fun openReportsScreen(initialScope: ReportUserScope? = null) {
        _reportInitialScope.value = initialScope
        _subScreen.value = SubScreen.REPORTS
    }

    fun openFleetManagement() {
        val fleetRoute = MainTab.FLEET
        // When the FLEET tab is allowed it becomes the selected tab. Otherwise the
        // FLEET_MANAGEMENT sub-screen opens over the current tab instead.
        if (fleetRoute in allowedTabs.value) {
            _subScreen.value = SubScreen.NONE
            _selectedTab.value = fleetRoute
        } else {
            _subScreen.value = SubScreen.FLEET_MANAGEMENT
        }
    }

    fun openWalletScreen() {
        _subScreen.value = SubScreen.WALLET
    }

    fun openAppAnalysisScreen() {
        if (!isAdmin.value) {
            _snackbarMessages.tryEmit("Admin permission required to access Full App Features Analysis (PDF).")
            return
        }
        _subScreen.value = SubScreen.APP_ANALYSIS
    }

    /**
     * Each open method only sets the sub-screen value; showing that screen is left to whatever
     * collects the state.
     */
    fun openKycScreen() {
        _subScreen.value = SubScreen.KYC_VERIFICATION
    }

    fun openWhatsAppAlertsScreen() {
        _subScreen.value = SubScreen.WHATSAPP_ALERTS
    }

    fun openEmailNotificationsScreen() {
        _subScreen.value = SubScreen.EMAIL_NOTIFICATIONS
    }

    fun closeSubScreen() {
        _subScreen.value = SubScreen.NONE
        // Clears the scope so it doesn't carry over after the reports screen is closed.
        _reportInitialScope.value = null
    }

    fun selectTripCode(code: String) {
        _activeTripCode.value = code
    }

    fun setShowPayoutSheet(show: Boolean) {
        _showPayoutSheet.value = show
    }

    fun setInspectedUserId(targetUserId: String?) {
        _inspectedUserId.value = targetUserId
    }

    /**
     * Shares the same flow as the repository outcome messages.
     */
    fun showToast(message: String) {
        _snackbarMessages.tryEmit(message)
    }

    /*
     * Holds the shipper screen's state and decides whether each user action may go ahead. Repository
     * flows become StateFlows tied to viewModelScope, and the action methods read their current values
     * at once. Booking and counter-offer calls first check the admin flag, the new-bookings switch and
     * a KYC policy result. A blocking notice is stored in _kycRestrictionNotice and also sent to the
     * snackbar flow. Repository work runs in coroutines whose Result becomes a snackbar message.
     */

    fun dismissKycRestriction() {
        _kycRestrictionNotice.value = null
    }

    /**
     * KYC status used to gate bookings, bids, wallet moves, fleet edits and FASTag top-ups. A
     * successful own-KYC record wins; otherwise the profile's kycStatus is used, and with neither
     * loaded, null is passed to KycStatus.fromApi.
     */
    private fun currentEffectiveKycStatus(): KycStatus {
        val record = (ownKycState.value as? UiState.Success)?.data
        if (record != null) return KycStatus.fromApi(record.status)
        val profile = (profileState.value as? UiState.Success)?.data
        return KycStatus.fromApi(profile?.kycStatus)
    }

    /**
     * Returns true when the policy gave no notice. Otherwise it stores the notice, posts "title:
     * limitBadge" and returns false, so the caller stops.
     */
    private fun enforceKycLimit(notice: KycRestrictionNotice?): Boolean {
        if (notice == null) return true
        _kycRestrictionNotice.value = notice
        _snackbarMessages.tryEmit("${notice.title}: ${notice.limitBadge}")
        return false
    }

    fun postLoadBooking(
        origin: String,
        destination: String,
        distanceKm: Long,
        transitHours: Long,
        scheduleSlot: String,
        goodsCategory: String,
        vehicle: VehicleOption,
        transitInsurance: Boolean,
        loadingHelper: Boolean,
        gstInvoiceRequired: Boolean,
        totalFare: Long
    ) {
        if (_isSubmittingBooking.value) return

        // A pause blocks everyone but admins, and it is checked before the KYC policy, so paused
        // users never see a KYC notice.
        if (!systemConfigState.value.allowNewBookings && !isAdmin.value) {
            _snackbarMessages.tryEmit("New bookings are temporarily paused by System Admin.")
            return
        }

        val userTrips = (tripsState.value as? UiState.Success)?.data ?: emptyList()
        // Every status other than "DELIVERED" counts as active; three records with one DELIVERED
        // give 2. If trips are still loading or failed, the count is 0.
        val activeTripCount = userTrips.count { it.status != "DELIVERED" }
        val notice = KycAccessPolicy.checkBookingAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            totalFare,
            activeTripCount
        )
        if (!enforceKycLimit(notice)) return

        val shipperName = (profileState.value as? UiState.Success)?.data?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: initialDisplayName

        // Set before launch, so a tap arriving while the coroutine runs is turned away by the
        // first check.
        _isSubmittingBooking.value = true
        viewModelScope.launch {
            try {
            repository.postLoadBooking(
                currentUserId,
                shipperName,
                origin,
                destination,
                distanceKm,
                transitHours,
                scheduleSlot,
                goodsCategory,
                vehicle,
                transitInsurance,
                loadingHelper,
                gstInvoiceRequired,
                totalFare
            ).onSuccess { tripCode ->
                _activeTripCode.value = tripCode
                // The tab switches only if BIDS_QUOTES is in allowedTabs; otherwise the current
                // tab stays.
                if (MainTab.BIDS_QUOTES in allowedTabs.value) {
                    _selectedTab.value = MainTab.BIDS_QUOTES
                }
                _snackbarMessages.tryEmit("Load $tripCode posted! Live for Transporters & Admin.")
                // Runs only on success, after the snackbar, using the returned trip code as the
                // reference.
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.BOOKING_DISPATCH,
                    subject = "Truckwala Booking Confirmed · $tripCode",
                    bodyPreview = "Load $tripCode ($origin → $destination · ${vehicle.title}, " +
                        "$goodsCategory) is live for ₹${formatInr(totalFare)}. Carriers " +
                        "can now submit quotes.",
                    referenceCode = tripCode,
                )
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not post load")
            }
            } finally {
                _isSubmittingBooking.value = false
            }
        }
    }

    fun submitCounterOffer(bidId: String, amount: Long) {
        // Checks the single counter amount against the policy before launching; there is no
        // in-flight flag here, so each call starts its own request.
        val notice = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            amount
        )
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            repository.counterOfferBid(
                currentUserId,
                bidId,
                amount
            ).onSuccess {
                _snackbarMessages.tryEmit("Counter offer ₹${formatInr(amount)} sent to carrier.")
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Counter offer failed")
            }
        }
    }

    fun sendBulkCounterOffer(openBidIds: List<String>, amount: Long) {
        // An empty list is rejected before the KYC check, so no restriction notice appears for it.
        if (openBidIds.isEmpty()) {
            _snackbarMessages.tryEmit("No open bids to broadcast counter offer.")
            return
        }
        // The policy sees only the per-bid amount, not how many bids receive it.
        val notice = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            amount
        )
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            // The count in the message is the repository's result, not openBidIds.size.
            repository.broadcastBulkCounterOffer(
                currentUserId,
                openBidIds,
                amount
            ).onSuccess { count ->
                _snackbarMessages.tryEmit("Broadcasted ₹${formatInr(amount)} to $count carrier(s).")
            }.onFailure { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Bulk counter offer failed")
            }
        }
    }

    /*
     * Runs three user actions: accepting a carrier bid, submitting a delivery PIN to release escrow,
     * and queuing a UPI wallet recharge. Each action first asks KycAccessPolicy whether it is allowed,
     * using the admin flag and the current KYC status. It then calls the repository inside
     * viewModelScope. On success it updates the shared tab, trip, sheet and snackbar flows and sends
     * an automatic email. Profile, admin flag and system config are repository flows turned into
     * StateFlows. The actions read their .value directly, so they see the initial value (Loading,
     * false or a default SystemConfig) until some collector has started them.
     */

    fun acceptCarrierBid(bid: CarrierBid, matchingTrip: TripRecord?) {
        // Bidding KYC gate: uses the negotiated fare that is paid into escrow.
        val agreedFare = if (bid.counterFare > 0) bid.counterFare else bid.quotedFare
        val kycNotice = KycAccessPolicy.checkAcceptBidAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            agreedFare = agreedFare
        )
        // When the gate rejects, nothing is launched and the repository is never called.
        if (!enforceKycLimit(kycNotice)) return

        viewModelScope.launch {
            val result = repository.acceptCarrierBid(currentUserId, bid, matchingTrip)
            result.onSuccess {
                // The breakdown is worked out from the same agreedFare that passed the KYC gate.
                // The fee note is added only when the shipper fee is above zero.
                val breakdown = PlatformFeeCalculator.calculate(
                    grossFreight = agreedFare,
                    config = systemConfigState.value
                )
                val feeNote = if (breakdown.shipperFeeAmount > 0) {
                    " (incl. ₹${formatInr(breakdown.shipperFeeAmount)} platform fee)"
                } else ""
                // Both values are set together so the Live Track tab opens on the trip that was
                // just accepted.
                _activeTripCode.value = bid.tripCode
                _selectedTab.value = MainTab.LIVE_TRACK
                _snackbarMessages.tryEmit(
                    "Confirmed ${bid.carrierName}! ₹${formatInr(breakdown.shipperEscrowTotal)} locked in Escrow$feeNote via Truckwala Wallet."
                )
                // Escrow-funded confirmation email
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.BID_UPDATES,
                    subject = "Carrier Assigned & Escrow Locked · ${bid.tripCode}",
                    bodyPreview = "${bid.carrierName} (${bid.vehicleInfo}) confirmed for ${bid.tripCode}. ₹${formatInr(breakdown.shipperEscrowTotal)} locked in Truckwala Escrow$feeNote.",
                    referenceCode = bid.tripCode
                )
            }.onFailure { error ->
                _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not accept bid")
            }
        }
    }

    // Submit POD validation & Escrow Payout settlement calculation
    fun submitPodAndReleasePayout(trip: TripRecord, enteredPin: String) {
        // A trip whose escrow is already released only reopens the payout sheet. It skips the KYC
        // gate and the repository, so repeated taps never resubmit the PIN.
        if (trip.escrowReleased) {
            _showPayoutSheet.value = true
            return
        }
        // PoD/escrow-settlement KYC gate
        val kycNotice = KycAccessPolicy.checkPodEscrowSettlementAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus()
        )
        if (!enforceKycLimit(kycNotice)) return

        viewModelScope.launch {
            val result = repository.submitPodAndReleaseEscrow(currentUserId, trip, enteredPin)
            result.onSuccess {
                // The settlement is based on trip.totalFare, not a bid fare. The snackbar and the
                // email both show the net payout, the platform fee and the TDS from this one
                // breakdown.
                val breakdown = PlatformFeeCalculator.calculate(trip.totalFare, systemConfigState.value)
                val feePct = PlatformFeeCalculator.formatPercent(breakdown.platformFeePercent)
                val tdsPct = PlatformFeeCalculator.formatPercent(breakdown.tdsPercent)
                // The payout sheet opens only after the repository accepts the PIN. On failure the
                // user sees just the error message.
                _showPayoutSheet.value = true
                _snackbarMessages.tryEmit(
                    "POD verified! ₹${formatInr(breakdown.netCarrierPayout)} credited to Wallet (Fee $feePct: ₹${formatInr(breakdown.totalPlatformFee)}, TDS $tdsPct: ₹${formatInr(breakdown.tdsAmount)})."
                )
                // Settlement-release email
                triggerOwnAutoEmail(
                    eventType = EmailNotificationType.POD_SETTLEMENT,
                    subject = "POD Verified & Settlement Released · ${trip.tripCode}",
                    bodyPreview = "Digital POD verified for ${trip.tripCode}. Net ₹${formatInr(breakdown.netCarrierPayout)} settled to Wallet (Platform Fee $feePct: ₹${formatInr(breakdown.totalPlatformFee)}, TDS $tdsPct: ₹${formatInr(breakdown.tdsAmount)}).",
                    referenceCode = trip.tripCode
                )
            }.onFailure { error ->
                _snackbarMessages.tryEmit(error.localizedMessage ?: "POD submission failed")
            }
        }
    }

    /**
     * Submit a wallet recharge via UPI. Does NOT credit immediately — the request
     * is queued for System Admin approval. onComplete fires with success/failure.
     */
    fun rechargeWalletViaUpi(
        amount: Long,
        payerUpiId: String,
        upiApp: String,
        externalRef: String = "",
        onComplete: (Result<WalletApprovalRequest>) -> Unit = {}
    ) {
        // While a recharge is in flight, a new call returns at once without calling onComplete.
        if (_isProcessingWalletTx.value) return

        // Master kill-switch: a System Admin can pause all UPI wallet transactions.
        if (!systemConfigState.value.upiPaymentsEnabled && !isAdmin.value) {
            // The pause applies only to non-admins, because an admin passes this check even when
            // UPI payments are switched off.
            val error = IllegalStateException("UPI wallet transactions are temporarily paused by System Admin.")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }

        // KYC enforcement gate.
        val kycNotice = KycAccessPolicy.checkWalletRechargeAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            amount = amount
        )
        if (!enforceKycLimit(kycNotice)) {
            // The notice text is used when there is one. Otherwise a generic message is passed to
            // onComplete.
            onComplete(Result.failure(IllegalStateException(kycNotice?.message ?: "KYC required")))
            return
        }
        // Validate locally before submitting.
        if (amount !in 100L..500_000L) {
            // Checks run in this order: KYC gate, then amount, then UPI ID. The range is
            // inclusive, so 100 and 500000 pass while 99 and 500001 are rejected.
            val error = IllegalArgumentException("Enter a UPI recharge amount between ₹100 and ₹5,00,000.")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }
        if (!isValidUpiVpa(payerUpiId)) {
            val error = IllegalArgumentException("Enter a valid UPI ID (e.g., name@okhdfcbank or mobile@ybl).")
            _snackbarMessages.tryEmit(error.message!!)
            onComplete(Result.failure(error))
            return
        }

        // Resolve requester identity for the approval queue / admin console.
        val profile = (profileState.value as? UiState.Success)?.data
        // A profile that is still loading or has a blank display name falls back to
        // initialDisplayName, and the email then becomes an empty string.
        val userName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName
        val userEmail = profile?.email.orEmpty()

        // The flag is set before launching, so a second call made while the request is running is
        // rejected by the guard at the top.
        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.requestWalletRechargeViaUpi(
                    currentUserId = currentUserId,
                    userName = userName,
                    userEmail = userEmail,
                    role = effectiveRole.value,
                    amount = amount,
                    payerUpiId = payerUpiId,
                    upiApp = upiApp,
                    externalRef = externalRef
                )
                result.onSuccess { request ->
                    _snackbarMessages.tryEmit(
                        "Recharge request of ₹${formatInr(request.amount)} submitted (${request.referenceId}). Pending Admin approval to credit Wallet."
                    )
                    triggerOwnAutoEmail(
                        eventType = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet Recharge Submitted · ₹${formatInr(request.amount)}",
                        bodyPreview = "Your UPI recharge request of ₹${formatInr(request.amount)} via ${request.upiApp} (${request.upiId}) with ref ${request.referenceId} is queued for System Admin verification.",
                        referenceCode = request.referenceId
                    )
                }.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not submit UPI recharge request")
                }
                // onComplete gets the same Result in both cases, after the snackbar and any email
                // have been triggered.
                onComplete(result)
            } finally {
                // The finally block clears the flag even if the repository throws or the coroutine
                // is cancelled, so later recharges are not blocked.
                _isProcessingWalletTx.value = false
            }
        }
    }

    /**
     * Submits a UPI wallet withdrawal request for Admin approval.
     */
    fun withdrawWalletViaUpi(
        amount: Long,
        beneficiaryUpiId: String,
        saveAsDefault: Boolean,
        onComplete: (Result<WalletApprovalRequest>) -> Unit
    ) {
        if (_isProcessingWalletTx.value) return

        if (!systemConfigState.value.upiPaymentsEnabled && !isAdmin.value) {
            val err = IllegalStateException("UPI wallet withdrawals are temporarily paused by System Admin.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        // KYC: wallet withdrawal is only allowed for an accepted (effective) KYC status.
        val kycNotice = KycAccessPolicy.checkWalletWithdrawAllowed(isAdmin.value, currentEffectiveKycStatus())
        if (!enforceKycLimit(kycNotice)) {
            onComplete(Result.failure(IllegalStateException(kycNotice?.message ?: "KYC required")))
            return
        }

        if (amount !in 100L..500000L) {
            val err = IllegalArgumentException("Enter a UPI withdrawal amount between ₹100 and ₹5,00,000.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        if (!isValidUpiVpa(beneficiaryUpiId)) {
            val err = IllegalArgumentException("Enter a valid beneficiary UPI ID (e.g., name@okaxis or mobile@ybl).")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }

        val profile = (profileState.value as? UiState.Success<UserProfile>)?.data
        val activeName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName
        val activeEmail = profile?.email ?: ""

        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.requestWalletWithdrawViaUpi(
                    userId = currentUserId,
                    userName = activeName,
                    userEmail = activeEmail,
                    userRole = effectiveRole.value,
                    amount = amount,
                    beneficiaryUpiId = beneficiaryUpiId,
                    saveAsDefault = saveAsDefault
                )
                
                if (result.isSuccess) {
                    val req = result.getOrThrow()
                    _snackbarMessages.tryEmit("Withdrawal request of ₹${formatInr(req.amount)} to ${req.upiId} submitted (${req.referenceId}). Awaiting Admin approval.")
                    triggerOwnAutoEmail(
                        eventType = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet Withdrawal Requested · ₹${formatInr(req.amount)}",
                        bodyPreview = "Your withdrawal request of ₹${formatInr(req.amount)} to beneficiary UPI ${req.upiId} (Ref ${req.referenceId}) has been submitted for Admin approval.",
                        referenceCode = req.referenceId
                    )
                }
                result.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Could not submit UPI withdrawal request")
                }
                onComplete(result)
            } finally {
                _isProcessingWalletTx.value = false
            }
        }
    }

    /**
     * Saves the user's default UPI ID for wallet transactions.
     */
    fun saveUserUpiId(upiId: String) {
        viewModelScope.launch {
            val res = repository.saveUserUpiId(currentUserId, upiId)
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Saved default UPI ID for Wallet transactions.")
            }
            res.onFailure { ex ->
                _snackbarMessages.tryEmit(ex.localizedMessage ?: "Could not save UPI ID")
            }
        }
    }

    fun rechargeFastag(amount: Long) {
        if (amount !in 100..500_000) {
            _snackbarMessages.tryEmit("Enter a valid FASTag recharge amount (₹100 – ₹5,00,000).")
            return
        }
        val fastagKycBlock = KycAccessPolicy.checkFastagTopupAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            amount = amount
        )
        if (!enforceKycLimit(fastagKycBlock)) return

        viewModelScope.launch {
            repository.rechargeFastagFromWallet(currentUserId, amount)
                .onSuccess {
                    _snackbarMessages.tryEmit("FASTag recharged by ₹${formatInr(amount)} from Truckwala Wallet.")
                }
                .onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "FASTag top-up failed")
                }
        }
    }

    /**
     * Accept or counter a shipper load.
     */
    fun submitLoadAction(
        load: LoadItem,
        bidAmount: Long,
        instantAccept: Boolean,
        assignedTruckPlate: String = "",
        assignedDriverName: String = ""
    ) {
        if (_submittingLoadId.value == load.id) return
        if (bidAmount < 500) {
            _snackbarMessages.tryEmit("Enter a valid bid amount of at least ₹500.")
            return
        }

        val bidKycBlock = KycAccessPolicy.checkBidOrCounterAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            bidAmount = bidAmount
        )
        if (!enforceKycLimit(bidKycBlock)) return

        val profile = (profileState.value as? UiState.Success)?.data
        val operatorName = profile?.displayName?.takeIf { it.isNotBlank() } ?: initialDisplayName

        _submittingLoadId.value = load.id
        viewModelScope.launch {
            try {
                repository.submitLoadBoardBid(
                    userId = currentUserId,
                    transporterName = operatorName,
                    load = load,
                    bidAmount = bidAmount,
                    instantAccept = instantAccept,
                    assignedTruckPlate = assignedTruckPlate,
                    assignedDriverName = assignedDriverName
                ).onSuccess {
                    val plateLabel = assignedTruckPlate.takeIf { it.isNotBlank() }
                        ?.let { " · Truck ${it.uppercase(Locale.ROOT)}" } ?: ""
                    val msg = if (instantAccept) {
                        "Accepted ${load.originCity} → ${load.destinationCity} at ₹${formatInr(bidAmount)}$plateLabel! Synced to Shipper & Admin."
                    } else {
                        "Bid ₹${formatInr(bidAmount)}$plateLabel submitted to ${load.shipperName}."
                    }
                    _snackbarMessages.tryEmit(msg)
                }.onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Bid submission failed")
                }
            } finally {
                if (_submittingLoadId.value == load.id) {
                    _submittingLoadId.value = null
                }
            }
        }
    }

    fun saveFleetVehicle(
        existingId: String?,
        registrationNumber: String,
        vehicleType: String,
        capacityTons: Double,
        modelYear: String,
        status: String,
        gpsEnabled: Boolean,
        fastagLinked: Boolean,
        permitType: String,
        insuranceValidTill: String,
        fitnessValidTill: String,
        currentLocation: String,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        val currentFleetSize = (fleetVehiclesState.value as? UiState.Success)?.data?.size ?: 0
        val fleetKycBlock = KycAccessPolicy.checkAddFleetVehicleAllowed(
            isAdmin = isAdmin.value,
            kycStatus = currentEffectiveKycStatus(),
            existingVehiclesCount = currentFleetSize,
            isEditingExisting = !existingId.isNullOrBlank()
        )
        if (!enforceKycLimit(fleetKycBlock)) {
            onComplete(Result.failure(IllegalStateException(fleetKycBlock?.message ?: "KYC required")))
            return
        }
        viewModelScope.launch {
            val result = repository.saveFleetVehicle(
                userId = currentUserId,
                existingVehicleId = existingId,
                registrationNumber = registrationNumber,
                vehicleType = vehicleType,
                capacityTons = capacityTons,
                modelYear = modelYear,
                status = status,
                gpsEnabled = gpsEnabled,
                fastagLinked = fastagLinked,
                permitType = permitType,
                insuranceValidTill = insuranceValidTill,
                fitnessValidTill = fitnessValidTill,
                currentLocation = currentLocation
            )
            if (result.isSuccess) {
                val plate = registrationNumber.trim().uppercase(Locale.ROOT)
                _snackbarMessages.tryEmit(
                    if (existingId.isNullOrBlank()) "Added truck $plate to your fleet."
                    else "Updated truck $plate details."
                )
            }
            result.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not save truck")
            }
            onComplete(result)
        }
    }

    /*
     * Turns fleet screen actions on trucks and drivers into repository calls for the current user, and
     * reports each outcome as a one-shot snackbar message. Every action runs in viewModelScope, so
     * pending work is cancelled when the ViewModel is cleared. Saving a driver first checks a KYC
     * policy against the admin flag and the number of drivers already loaded. Only if that check
     * allows it does the save reach the repository.
     */

    fun updateFleetVehicleStatus(vehicle: FleetVehicle, newStatus: String) {
        viewModelScope.launch {
            val result = repository.updateFleetVehicleStatus(currentUserId, vehicle.id, newStatus)
            if (result.isSuccess) {
                // Underscores in the status become spaces, so IN_TRANSIT reads as "IN TRANSIT".
                // tryEmit does not suspend, so whether the message is kept depends on the flow's
                // buffer.
                _snackbarMessages.tryEmit("${vehicle.registrationNumber} marked as ${newStatus.replace('_', ' ')}.")
            }
            // A Result holds either a value or an exception, so exactly one of the two messages is
            // emitted. A null localizedMessage falls back to fixed text.
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to update truck status")
            }
        }
    }

    fun deleteFleetVehicle(vehicle: FleetVehicle) {
        viewModelScope.launch {
            val result = repository.deleteFleetVehicle(currentUserId, vehicle)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed truck ${vehicle.registrationNumber} from fleet.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not remove truck")
            }
        }
    }

    fun saveFleetDriver(
        existingId: String?,
        fullName: String,
        phoneNumber: String,
        licenseNumber: String,
        licenseExpiry: String,
        experienceYears: Long,
        status: String,
        kycVerified: Boolean,
        homeHub: String,
        onComplete: (Result<Unit>) -> Unit = {},
    ) {
        // The roster size counts as 0 while the state is not Success, for example while still
        // loading, so the limit is judged as if no drivers existed.
        val existingFleetDriversCount = (fleetDriversState.value as? UiState.Success)?.data?.size ?: 0
        // The last argument tells the policy whether this is an edit: a non-blank existingId means
        // an edit, while null or blank means a new driver.
        val limitNotice = KycAccessPolicy.checkAddFleetDriverAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            existingFleetDriversCount,
            !existingId.isNullOrBlank(),
        )
        // When the check refuses, the caller still gets a failure through onComplete, and the
        // repository is never called.
        if (!enforceKycLimit(limitNotice)) {
            onComplete(Result.failure(IllegalStateException(limitNotice?.message ?: "KYC required")))
            return
        }
        viewModelScope.launch {
            val result = repository.saveFleetDriver(
                currentUserId,
                existingId,
                fullName,
                phoneNumber,
                licenseNumber,
                licenseExpiry,
                experienceYears,
                status,
                kycVerified,
                homeHub,
            )
            // The same blank-id test picks the "added" or "updated" wording; the name is trimmed
            // only for display.
            if (result.isSuccess) {
                _snackbarMessages.tryEmit(
                    if (existingId.isNullOrBlank()) "Added driver ${fullName.trim()} to your roster."
                    else "Updated driver ${fullName.trim()}.",
                )
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not save driver")
            }
            // onComplete runs after the snackbar, once per launch, with the repository's own
            // result on both success and failure.
            onComplete(result)
        }
    }

    fun updateFleetDriverStatus(driver: FleetDriver, newStatus: String) {
        viewModelScope.launch {
            // Mirrors updateFleetVehicleStatus for drivers, with the same underscore-to-space
            // formatting.
            val result = repository.updateFleetDriverStatus(currentUserId, driver.id, newStatus)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("${driver.fullName} marked as ${newStatus.replace('_', ' ')}.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to update driver status")
            }
        }
    }

    fun deleteFleetDriver(driver: FleetDriver) {
        viewModelScope.launch {
            // Passes the whole driver object, not just its id, to the repository.
            val result = repository.deleteFleetDriver(currentUserId, driver)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed driver ${driver.fullName} from roster.")
            }
            result.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not remove driver")
            }
        }
    }

    /*
     * Turns screen actions into repository calls on viewModelScope, reports each outcome as a text
     * message on a snackbar flow, and keeps sub-screen and GPS status in state flows. Live GPS has two
     * paths. startLiveGpsBroadcast cancels any running broadcast, remembers the trip id and stores a
     * long-running loop job in gpsBroadcastJob. pingLiveGpsOnce does a single capture and is guarded
     * by a busy flag. stopLiveGpsBroadcast and onCleared cancel the stored job; stopLiveGpsBroadcast
     * also asks the repository to stop the trip it was given or the one it remembered.
     */

    /** Assigns the driver to the vehicle, or unassigns it when [driver] is null. */
    fun assignDriverToVehicle(vehicle: FleetVehicle, driver: FleetDriver?) {
        // The repository returns a Result, so success and failure are checked one after the other
        // instead of with try/catch.
        viewModelScope.launch {
            val res = repository.assignDriverToVehicle(currentUserId, vehicle, driver)
            if (res.isSuccess) {
                _snackbarMessages.tryEmit(
                    if (driver == null) {
                        "Unassigned driver from ${vehicle.registrationNumber}."
                    } else {
                        "Assigned ${driver.fullName} to ${vehicle.registrationNumber}."
                    }
                )
            }
            // On failure, shows the exception's localized message, or a fixed fallback when that
            // message is null.
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Driver assignment failed")
            }
        }
    }

    /** Lists an empty return truck once the KYC posting limit allows it. */
    fun postReturnTruck(
        originCity: String,
        destinationCity: String,
        vehicleType: String,
        availableDate: String,
        expectedRate: Long
    ) {
        // Counts the listed return trucks only when the list state is Success. While it is loading
        // or has failed, the count passed to the limit check is 0.
        val tenantCount = (returnTrucksState.value as? UiState.Success)?.data?.size ?: 0
        val notice = KycAccessPolicy.checkPostReturnTruckAllowed(
            isAdmin.value,
            currentEffectiveKycStatus(),
            tenantCount
        )
        // The KYC check runs before launching, so a blocked post never reaches the repository.
        if (!enforceKycLimit(notice)) return
        viewModelScope.launch {
            val res = repository.postReturnTruck(
                currentUserId,
                originCity,
                destinationCity,
                vehicleType,
                availableDate,
                expectedRate
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Empty return truck listed for $originCity → $destinationCity!")
            }
            res.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not post return truck") }
        }
    }

    /**
     * Starts streaming live GPS for the trip, replacing any broadcast that is already running.
     */
    fun startLiveGpsBroadcast(
        context: Context,
        trip: TripRecord,
        selectedVehicle: FleetVehicle?,
        driverNameOverride: String,
        gpsSource: String
    ) {
        // This check comes before the cancel, so a missing permission leaves any existing
        // broadcast running.
        if (!LiveGpsLocationTracker.hasLocationPermission(context)) {
            _gpsStatusMessage.value = "Location permission is required to stream live GPS."
            _snackbarMessages.tryEmit("Please grant Location permission to broadcast live GPS.")
            return
        }

        // Only the application context is captured, so the long-lived loop does not hold on to the
        // caller's Activity.
        val appContext = context.applicationContext
        val existingJob = gpsBroadcastJob
        // The old loop is cancelled before the new one is launched, so two loops never publish for
        // this ViewModel at once.
        existingJob?.cancel()
        // A different trip starts a fresh breadcrumb trail.
        if (broadcastingTripId != trip.id) _gpsBreadcrumbs.value = emptyList()
        broadcastingTripId = trip.id
        _isBroadcastingGps.value = true
        _gpsStatusMessage.value = "Acquiring live GPS satellite lock..."
        _snackbarMessages.tryEmit("Live GPS tracking started for ${trip.tripCode}.")

        // Takes the first non-blank name from this chain: the override, the vehicle's assigned
        // driver, the loaded profile's display name, the trip's driver, then the initial display
        // name. For example, a blank override with no vehicle and no loaded profile uses
        // trip.driverName.
        val resolvedDriver = driverNameOverride.trim().ifBlank { selectedVehicle?.assignedDriverName?.trim().orEmpty() }
            .ifBlank { profileState.value.let { (it as? UiState.Success)?.data?.displayName?.trim().orEmpty() } }
            .ifBlank { trip.driverName.orEmpty() }
            .ifBlank { initialDisplayName }
        // A missing or blank registration number falls back to the trip's plate; the vehicle type
        // below uses the same rule.
        val resolvedPlate = selectedVehicle?.registrationNumber?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehiclePlate
        val resolvedType = selectedVehicle?.vehicleType?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehicleType

        // These throttle and geocode-cache holders are shared with the loop, so each fix sees and
        // updates their current value. They start at 0, null and empty.
        val lastPublishMs = Ref.LongRef()
        val lastGeocodedCoords = Ref.ObjectRef<Pair<Double, Double>?>()
        val cachedLabel = Ref.ObjectRef<String>().apply { element = "" }

        gpsBroadcastJob = viewModelScope.launch {
            // The old loop's finally marks broadcasting stopped, so wait for it before this loop
            // marks it live again.
            existingJob?.join()
            _isBroadcastingGps.value = true
            TruckwalaViewModelStartLiveGpsBroadcast(
                appContext,
                this@TruckwalaViewModel,
                lastGeocodedCoords,
                cachedLabel,
                lastPublishMs,
                trip,
                resolvedDriver,
                resolvedPlate,
                resolvedType,
                gpsSource,
                selectedVehicle
            ).invoke()
        }
    }

    /**
     * Captures and pushes one location for the trip, using the same permission check and name,
     * plate and type resolution as the broadcast, but it does not touch gpsBroadcastJob.
     */
    fun pingLiveGpsOnce(
        context: Context,
        trip: TripRecord,
        selectedVehicle: FleetVehicle?,
        driverNameOverride: String,
        gpsSource: String
    ) {
        if (_isPingingGps.value) return
        if (!LiveGpsLocationTracker.hasLocationPermission(context)) {
            _snackbarMessages.tryEmit("Please grant Location permission to capture GPS location.")
            return
        }

        val appContext = context.applicationContext
        // The flag is set before launching, so a second tap during the capture is rejected by the
        // guard above.
        _isPingingGps.value = true
        _gpsStatusMessage.value = "Capturing real-time GPS coordinates..."

        val resolvedDriver = driverNameOverride.trim()
            .ifBlank { selectedVehicle?.assignedDriverName?.trim().orEmpty() }
            .ifBlank { profileState.value.let { (it as? UiState.Success)?.data?.displayName?.trim().orEmpty() } }
            .ifBlank { trip.driverName.orEmpty() }
            .ifBlank { initialDisplayName }
        val resolvedPlate = selectedVehicle?.registrationNumber?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehiclePlate
        val resolvedType = selectedVehicle?.vehicleType?.trim()?.takeIf { it.isNotEmpty() } ?: trip.vehicleType

        viewModelScope.launch {
            captureAndPublishGpsFix(
                appContext,
                trip,
                resolvedDriver,
                resolvedPlate,
                resolvedType,
                gpsSource,
                selectedVehicle
            )
        }
    }

    /**
     * Local state is cleared at once; the repository stop call runs in its own coroutine
     * afterwards.
     */
    fun stopLiveGpsBroadcast(trip: TripRecord?) {
        gpsBroadcastJob?.cancel()
        gpsBroadcastJob = null
        _isBroadcastingGps.value = false
        // Uses the given trip's id when it is not blank, otherwise the remembered id. If both are
        // missing the result is empty and the repository call below is skipped.
        val targetTripId = trip?.id?.takeIf { it.isNotBlank() } ?: broadcastingTripId.orEmpty()
        broadcastingTripId = null
        _gpsStatusMessage.value = "Live GPS broadcast paused."
        if (targetTripId.isNotBlank()) {
            viewModelScope.launch {
                repository.stopLiveGpsBroadcast(targetTripId)
            }
        }
        // This message is shown even when no trip id was found to stop.
        _snackbarMessages.tryEmit("Live GPS broadcast stopped.")
    }

    override fun onCleared() {
        // Cancels the stored broadcast loop before the ViewModel's scope is torn down.
        gpsBroadcastJob?.cancel()
        super.onCleared()
    }

    /*
     * Turns UI actions for KYC submission, admin KYC decisions and admin password-recovery decisions
     * into repository calls launched in viewModelScope, and reports each outcome as a short text on
     * the shared snackbar flow. Each action reads a Result from the repository: on success it emits a
     * confirmation and, for KYC, queues a notification email; on failure it emits the exception's
     * message or a fixed fallback. Two MutableStateFlow flags act as busy guards, set before launch
     * and cleared in finally, so a repeat call while one is in flight returns without starting
     * another.
     */

    // Submits a KYC dossier; ignored while a previous submission is still running
    fun submitKycVerification(
        role: PortalRole,
        legalName: String,
        businessName: String,
        panNumber: String,
        rawOrMaskedAadhaar: String,
        existingAadhaarHash: String,
        gstin: String,
        drivingLicenseNumber: String,
        drivingLicenseExpiry: String,
        vehicleRcNumber: String,
        bankIfsc: String,
        upiId: String,
        registeredAddress: String,
        emergencyPhone: String,
        primaryDocName: String,
        secondaryDocName: String,
        selfieDocName: String,
        onComplete: (Result<KycVerificationRecord>) -> Unit = {}
    ) {
        if (_isSubmittingKyc.value) return
        // Set synchronously before launching, so a repeated call made before the coroutine even
        // starts is already rejected by the check above.
        _isSubmittingKyc.value = true
        viewModelScope.launch {
            try {
                val res = repository.submitKycVerification(
                role = role,
                legalName = legalName,
                businessName = businessName,
                panNumber = panNumber,
                rawOrMaskedAadhaar = rawOrMaskedAadhaar,
                existingAadhaarHash = existingAadhaarHash,
                gstin = gstin,
                drivingLicenseNumber = drivingLicenseNumber,
                drivingLicenseExpiry = drivingLicenseExpiry,
                vehicleRcNumber = vehicleRcNumber,
                bankIfsc = bankIfsc,
                upiId = upiId,
                registeredAddress = registeredAddress,
                emergencyPhone = emergencyPhone,
                primaryDocName = primaryDocName,
                secondaryDocName = secondaryDocName,
                selfieDocName = selfieDocName
                )
                // On success the snackbar confirmation always fires, but the email is queued only
                // when getOrNull yields a non-null record.
                if (res.isSuccess) {
                    val record = res.getOrNull()
                    _snackbarMessages.tryEmit("KYC submitted for Fraud-Safety Review. Status: Under Review.")
                    if (record != null) {
                        // The PAN is trimmed and uppercased for the body, so " abcde1234f "
                        // appears as "ABCDE1234F"; referenceCode is built from the role's
                        // apiValue.
                        triggerOwnAutoEmail(
                            eventType = EmailNotificationType.KYC_SECURITY,
                            subject = "Truckwala KYC Dossier Submitted · Under Review",
                            bodyPreview = "Your ${role.label} KYC dossier for $legalName (PAN ${panNumber.trim().uppercase()}) has been submitted for Admin compliance review.",
                            referenceCode = "KYC-${role.apiValue}"
                        )
                    }
                }
                // Runs apart from the success branch; a failed Result shows the exception's
                // localized message, or the fixed text when that message is null.
                res.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to submit KYC.")
                }
                // onComplete gets the raw Result, success or failure, after the snackbar messages
                // are queued; if it throws, finally still clears the busy flag.
                onComplete(res)
            } finally {
                // Clearing in finally means an exception or cancellation cannot leave the
                // submission stuck in the busy state.
                _isSubmittingKyc.value = false
            }
        }
    }

    /*
     * Sends the user's notification settings to the repository and turns each returned Result into a
     * snackbar message. Every public method passes its inputs, along with the user id captured at
     * construction, to the repository inside viewModelScope. The two save methods set an in-flight
     * flag before launching and clear it in finally, so a second call during a pending save returns at
     * once. Alert logging and the quick email toggle have no such guard.
     */

    /**
     * Record that a WhatsApp alert has been dispatched for a trip.
     */
    fun recordWhatsAppAlertDispatch(
        recipientPhone: String,
        alertType: WhatsAppAlertType,
        tripCode: String,
        messagePreview: String,
        attachmentType: String,
        channel: String,
        status: String = "DISPATCHED"
    ) {
        // The returned value is never inspected and no message is shown; status is DISPATCHED when
        // the caller omits it.
        viewModelScope.launch {
            repository.logWhatsAppAlert(
                recipientPhone = recipientPhone,
                alertType = alertType,
                tripCode = tripCode,
                messagePreview = messagePreview,
                attachmentType = attachmentType,
                channel = channel,
                status = status
            )
        }
    }

    fun updateWhatsappPreference(profile: UserProfile?, enabled: Boolean) {
        // A null profile makes this a no-op. Otherwise the profile's displayName is written back
        // unchanged, and the write always targets currentUserId, not profile.userId.
        if (profile == null) return
        viewModelScope.launch {
            val result = repository.updateProfilePreferences(
                userId = currentUserId,
                displayName = profile.displayName,
                whatsappEnabled = enabled
            )
            if (result.isSuccess) {
                _snackbarMessages.tryEmit(if (enabled) "WhatsApp dispatch alerts enabled." else "WhatsApp dispatch alerts paused.")
            }
            result.onFailure {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not update preference")
            }
        }
    }

    fun saveWhatsAppSettings(
        enabled: Boolean,
        phone: String,
        alertTypes: List<String>,
        onComplete: (Result<Unit>) -> Unit
    ) {
        // The check and set run on the calling thread before launch, so a double tap while a save
        // is pending is dropped rather than queued.
        if (_isSavingWhatsApp.value) return
        _isSavingWhatsApp.value = true
        viewModelScope.launch {
            try {
                val res = repository.updateWhatsAppSettings(currentUserId, enabled, phone, alertTypes)
                // A Result is either success or failure, so exactly one message is emitted: the
                // fixed text on success, otherwise the exception's localized message or the
                // fallback.
                if (res.isSuccess) {
                    _snackbarMessages.tryEmit("WhatsApp alerts preferences saved.")
                }
                res.exceptionOrNull()?.let {
                    _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save WhatsApp settings.")
                }
                // This runs only after the repository returns; if the call throws, onComplete is
                // skipped but finally still clears the flag.
                onComplete(res)
            } finally {
                _isSavingWhatsApp.value = false
            }
        }
    }

    /**
     * One-tap toggle for auto email notifications.
     */
    fun toggleEmailNotificationsQuick(enabled: Boolean) {
        // Rapid toggles each launch their own request, and the message follows the requested
        // value; for example, enabled = false shows the paused text.
        viewModelScope.launch {
            val res = repository.toggleEmailNotificationsQuick(currentUserId, enabled)
            if (res.isSuccess) {
                val msg = if (enabled) "Auto email notifications enabled." else "Auto email notifications paused."
                _snackbarMessages.tryEmit(msg)
            }
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not update email notifications.")
            }
        }
    }

    /**
     * Persist email notification preferences + selected alert types.
     */
    fun saveEmailNotificationSettings(
        enabled: Boolean,
        notificationEmail: String,
        alertTypes: List<String>,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        // Same guard as the WhatsApp save but with its own flag, so an email save and a WhatsApp
        // save can run at the same time.
        if (_isSavingEmailPrefs.value) return
        _isSavingEmailPrefs.value = true
        viewModelScope.launch {
            try {
                val res = repository.updateEmailNotificationSettings(
                    uid = currentUserId,
                    enabled = enabled,
                    notificationEmail = notificationEmail,
                    alertTypes = alertTypes
                )
                if (res.isSuccess) {
                    _snackbarMessages.tryEmit("Auto email notification preferences saved.")
                }
                res.exceptionOrNull()?.let {
                    _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save email preferences.")
                }
                onComplete(res)
            } finally {
                _isSavingEmailPrefs.value = false
            }
        }
    }

    /**
     * Queue a test auto-email to the profile's deliverable address.
     */
    fun sendTestAutoEmail() {
        // Any profile state other than UiState.Success yields no profile, so both email candidates
        // passed to the repository are null.
        val profile = (profileState.value as? UiState.Success)?.data
        // Resolved synchronously before any coroutine starts; when no address is deliverable, the
        // user is prompted and nothing is queued.
        val target = repository.resolveDeliverableEmail(profile?.notificationEmail, profile?.email)
        if (target == null) {
            _snackbarMessages.tryEmit("Add a valid notification email address first to send a test email.")
            return
        }
        viewModelScope.launch {
            val res = repository.queueAutoEmailNotification(
                userId = currentUserId,
                recipientEmail = target,
                eventType = EmailNotificationType.SYSTEM_ANNOUNCEMENT,
                subject = "Truckwala Auto Email Test · Delivery Active",
                bodyPreview = "Your Truckwala automated email alerts are configured for $target. Bookings, bids, POD settlements, wallet approvals, KYC reviews & new app launches will appear automatically.",
                referenceCode = "TEST-EMAIL"
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("Test auto-email dispatched for $target. Status updates live below.")
            }
            res.exceptionOrNull()?.let {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to queue test auto-email.")
            }
        }
    }

    /*
     * Passes email-alert actions to the repository on viewModelScope and reports outcomes as text
     * through one shared flow of snackbar messages. The profile and notification list arrive as
     * StateFlows and are read only by their current value, so calls made before a state reaches
     * Success return early or fall back to defaults.
     */

    fun flushQueuedAutoEmails() {
        viewModelScope.launch {
            // On success the repository's result message is shown; on failure the error text is
            // shown, or a fixed fallback when it has none.
            repository.dispatchQueuedEmailsNow(currentUserId)
                .onSuccess { result -> _snackbarMessages.tryEmit(result.message) }
                .onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Unable to dispatch queued emails.")
                }
        }
    }

    fun markEmailNotificationRead(notificationId: String) {
        // Blank ids are dropped before any coroutine is started.
        if (notificationId.isBlank()) return
        viewModelScope.launch {
            repository.markEmailNotificationRead(currentUserId, notificationId)
        }
    }

    fun markAllEmailNotificationsRead() {
        // Does nothing unless the list has loaded.
        val successState = emailNotificationsState.value as? UiState.Success ?: return
        // For example, three records with one already read and one blank id yield a single id.
        val unreadIds = successState.data.filter { !it.read && it.id.isNotBlank() }.map { it.id }
        if (unreadIds.isEmpty()) return
        viewModelScope.launch {
            repository.markAllEmailNotificationsRead(currentUserId, unreadIds)
                .onSuccess {
                    // The count comes from the ids gathered before launch, not from a fresh read.
                    _snackbarMessages.tryEmit("Marked ${unreadIds.size} email alert(s) as read.")
                }
        }
    }

    // Queues an email to the user's own address if the profile allows this event type.
    private fun triggerOwnAutoEmail(
        eventType: EmailNotificationType,
        subject: String,
        bodyPreview: String,
        referenceCode: String = ""
    ) {
        val profile = (profileState.value as? UiState.Success)?.data
        // A profile that has not loaded yet does not block the email; only an explicit opt-out
        // does.
        if (profile != null && !profile.emailNotificationsEnabled) return
        // An empty type list is treated the same as a missing profile, so the defaults apply.
        val enabledTypes = profile?.emailAlertTypes?.ifEmpty { defaultEmailAlertTypes } ?: defaultEmailAlertTypes
        if (eventType.apiValue !in enabledTypes) return
        val recipientEmail = repository.resolveDeliverableEmail(profile?.notificationEmail, profile?.email) ?: return

        viewModelScope.launch {
            repository.queueAutoEmailNotification(
                userId = currentUserId,
                recipientEmail = recipientEmail,
                eventType = eventType,
                subject = subject,
                bodyPreview = bodyPreview,
                referenceCode = referenceCode
            )
        }
    }

    fun adminCreateUser(
        displayName: String,
        email: String,
        role: PortalRole,
        walletBalance: Long,
        fastagBalance: Long,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        // The admin check runs before anything else, and on refusal it calls onComplete straight
        // away without launching a coroutine.
        if (!isAdmin.value) {
            onComplete(Result.failure(IllegalStateException("Admin permission required.")))
            return
        }
        // Looks up a directory entry whose email matches the trimmed input in any letter case.
        // This gives null if the directory hasn't loaded, holds an error, or has no match; only
        // the trim is used for matching, while the raw email is still sent.
        val existingLinkedUid = (managedDirectoryState.value as? UiState.Success)?.data
            ?.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
            ?.userId

        viewModelScope.launch {
            val result = repository.adminCreateRoleInvite(
                displayName = displayName,
                email = email,
                targetRole = role,
                initialWallet = walletBalance,
                initialFastag = fastagBalance,
                linkedUserId = existingLinkedUid
            )
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Provisioned ${role.label} role for $displayName ($email).")
            }
            result.onFailure {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to provision user")
            }
            // onComplete runs inside the coroutine after the snackbar message, for both success
            // and failure.
            onComplete(result)
        }
    }

    /**
     * Non-admins are ignored silently. There's no callback, so the outcome shows only as a
     * snackbar.
     */
    fun adminQuickChangeRole(entry: ManagedDirectoryUser, newRole: PortalRole) {
        if (!isAdmin.value) return
        // An admin can't move their own entry to any role other than ADMIN; Role Preview is how to
        // view the app as another role.
        if (entry.userId == currentUserId && newRole != PortalRole.ADMIN) {
            _snackbarMessages.tryEmit("Cannot demote your own active Admin session. Use Role Preview instead.")
            return
        }
        viewModelScope.launch {
            // Only the role changes. Name, status and both balances are sent back exactly as they
            // are in the entry.
            val result = repository.adminUpdateManagedUser(
                entry = entry,
                displayName = entry.displayName,
                role = newRole,
                status = entry.accountStatus,
                walletBalance = entry.walletBalance,
                fastagBalance = entry.fastagBalance
            )
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Updated ${entry.displayName} to ${newRole.label}.")
            }
            result.onFailure {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to update role")
            }
        }
    }

    fun adminSaveManagedUser(
        entry: ManagedDirectoryUser,
        newDisplayName: String,
        newRole: PortalRole,
        newStatus: String,
        newWalletBalance: Long,
        newFastagBalance: Long,
        onComplete: (Result<Unit>) -> Unit
    ) {
        if (!isAdmin.value) {
            onComplete(Result.failure(IllegalStateException("Admin permission required.")))
            return
        }
        val isSelf = entry.userId == currentUserId
        // Blocks self-demotion and self-suspension alike. For example, saving your own entry as
        // ADMIN with status "SUSPENDED" fails through onComplete, and the repository is never
        // called.
        if (isSelf && (newRole != PortalRole.ADMIN || newStatus != "ACTIVE")) {
            onComplete(
                Result.failure(
                    IllegalArgumentException(
                        "Active System Admin cannot demote or suspend their own session."
                    )
                )
            )
            return
        }
        viewModelScope.launch {
            val result = repository.adminUpdateManagedUser(
                entry = entry,
                displayName = newDisplayName,
                role = newRole,
                status = newStatus,
                walletBalance = newWalletBalance,
                fastagBalance = newFastagBalance
            )
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Saved changes for $newDisplayName (${newRole.label}).")
            }
            result.onFailure {
                _snackbarMessages.tryEmit(it.localizedMessage ?: "Could not save user changes")
            }
            onComplete(result)
        }
    }

    /*
     * The view model sends admin and user actions to the repository and reports each outcome as a
     * one-line message on a shared snackbar flow. Most actions first read the isAdmin flag and return
     * silently when it is false. They then launch a coroutine in viewModelScope that waits for a
     * Result from the repository. A success emits a confirmation, and a failure emits the exception's
     * localized message or a fixed fallback. The maintenance toggle reuses the config save path, and
     * the diagnostic run is guarded by a running flag.
     */

    /** Admin-only: remove a managed user from the directory. */
    fun adminDeleteManagedUser(entry: ManagedDirectoryUser, onComplete: (Result<Unit>) -> Unit) {
        // A refused call still reaches the caller through onComplete, as in the other admin
        // actions that take a callback.
        if (!isAdmin.value) {
            onComplete(Result.failure(IllegalStateException("Admin permission required.")))
            return
        }
        // Self-deletion is rejected before any repository call, and the error goes both to the
        // snackbar and to onComplete so the caller also sees the failure.
        if (entry.userId == currentUserId) {
            val err = IllegalArgumentException("Cannot delete your own active Admin account.")
            _snackbarMessages.tryEmit(err.message!!)
            onComplete(Result.failure(err))
            return
        }
        viewModelScope.launch {
            val result = repository.adminDeleteManagedUser(entry)
            if (result.isSuccess) {
                _snackbarMessages.tryEmit("Removed ${entry.displayName} from Truckwala.")
            }
            // This is checked separately from isSuccess, and a Result is either success or
            // failure, so exactly one message is emitted.
            result.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Could not remove user")
            }
            // The callback runs inside the coroutine, after the snackbar message, so the caller
            // learns the outcome only once the repository call finishes.
            onComplete(result)
        }
    }

    /**
     * System Admin Operator: Reviews and approves or rejects a pending wallet funding/withdrawal request.
     */
    fun adminReviewWalletRequest(request: WalletApprovalRequest, approve: Boolean, adminNotes: String) {
        if (!isAdmin.value || _isProcessingWalletTx.value) return

        _isProcessingWalletTx.value = true
        viewModelScope.launch {
            try {
                val result = repository.adminReviewWalletRequest(request, approve, adminNotes)
                
                if (result.isSuccess) {
                    val isRecharge = request.requestType == WalletRequestType.RECHARGE.apiValue
                    val message = when {
                        approve && isRecharge -> "Approved & credited ₹${formatInr(request.amount)} to ${request.userName}'s Wallet."
                        approve && !isRecharge -> "Approved & debited ₹${formatInr(request.amount)} withdrawal for ${request.userName}."
                        else -> "Rejected ${request.userName}'s ₹${formatInr(request.amount)} wallet ${if (isRecharge) "recharge" else "withdrawal"} request."
                    }
                    _snackbarMessages.tryEmit(message)

                    // Notify the request owner through a queued auto-email.
                    val rType = if (isRecharge) "Recharge" else "Withdrawal"
                    val rStatus = if (approve) "APPROVED" else "REJECTED"
                    val rNote = adminNotes.trim().ifEmpty { null }?.let { " Note: $it" } ?: ""
                    repository.queueAutoEmailForUserProfile(
                        userId = request.userId,
                        eventType = EmailNotificationType.WALLET_UPI,
                        subject = "Wallet $rType $rStatus · ₹${formatInr(request.amount)}",
                        bodyPreview = "Your Truckwala Wallet $rType of ₹${formatInr(request.amount)} (Ref ${request.referenceId}) was $rStatus by System Admin.$rNote",
                        referenceCode = request.referenceId
                    )
                }
                result.onFailure { error ->
                    _snackbarMessages.tryEmit(error.localizedMessage ?: "Failed to process wallet approval")
                }
            } finally {
                _isProcessingWalletTx.value = false
            }
        }
    }

    /**
     * Sends an admin decision for one KYC record and, on success, queues a status email to the
     * record's owner.
     */
    fun adminReviewKyc(
        record: KycVerificationRecord,
        decision: KycStatus,
        notes: String,
        suspendOnFraud: Boolean = false
    ) {
        if (!isAdmin.value) return
        viewModelScope.launch {
            val res = repository.adminReviewKycVerification(
                record = record,
                decision = decision,
                reviewerNotes = notes,
                suspendOnFraud = suspendOnFraud
            )
            if (res.isSuccess) {
                _snackbarMessages.tryEmit("KYC marked ${decision.label} for ${record.legalName}.")
                // Blank or whitespace-only notes become null so no suffix is added; notes "  ok "
                // yield " Compliance Note: ok" appended after the body's final period.
                val note = notes.trim().ifEmpty { null }
                val noteBlock = note?.let { " Compliance Note: $it" }.orEmpty()
                // The email goes to record.userId, or to record.id when userId is blank; its
                // referenceCode uses the decision's apiValue rather than the role.
                repository.queueAutoEmailForUserProfile(
                    userId = record.userId.ifBlank { record.id },
                    eventType = EmailNotificationType.KYC_SECURITY,
                    subject = "Truckwala KYC Status Updated · ${decision.label}",
                    bodyPreview = "Your KYC verification dossier for ${record.legalName} has been updated to ${decision.label} by System Admin.$noteBlock",
                    referenceCode = "KYC-${decision.apiValue}"
                )
            }
            res.exceptionOrNull()?.let { e ->
                _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to update KYC decision.")
            }
        }
    }

    fun adminReviewPasswordRecoveryRequest(
        request: PasswordRecoveryRequest,
        resolved: Boolean,
        adminNotes: String
    ) {
        if (!isAdmin.value || _isProcessingRecoveryAction.value) return
        _isProcessingRecoveryAction.value = true
        viewModelScope.launch {
            try {
                val res = repository.reviewPasswordRecoveryRequest(
                    request = request,
                    resolved = resolved,
                    adminNotes = adminNotes
                )
                if (res.isSuccess) {
                    // resolved=true is reported as "resolved", false as "rejected", alongside the
                    // ticket code as given.
                    val status = if (resolved) "resolved" else "rejected"
                    _snackbarMessages.tryEmit("Recovery ticket ${request.ticketCode} marked $status.")
                }
                res.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to update recovery ticket.")
                }
            } finally {
                // Cleared in finally so the next review can start even if the repository call
                // throws.
                _isProcessingRecoveryAction.value = false
            }
        }
    }

    /** Admin-only: override a trip's status, optionally releasing escrow. */
    fun adminOverrideTrip(targetUserId: String, trip: TripRecord, newStatus: String, releaseEscrow: Boolean) {
        if (!isAdmin.value) return
        viewModelScope.launch {
            val o = repository.adminOverrideTrip(targetUserId, trip, newStatus, releaseEscrow)
            if (o.isSuccess) _snackbarMessages.tryEmit("Overrode ${trip.tripCode} to $newStatus.")
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Trip override failed") }
        }
    }

    /** Admin-only: update a marketplace booking's trip status, optionally releasing escrow. */
    fun adminOverrideMarketplaceBooking(booking: MarketplaceLoad, newTripStatus: String, releaseEscrow: Boolean) {
        // Non-admin calls return without any message or repository call, the same as the other
        // admin actions.
        if (!isAdmin.value) return
        viewModelScope.launch {
            val o = repository.adminOverrideMarketplaceBooking(booking, newTripStatus, releaseEscrow)
            if (o.isSuccess) _snackbarMessages.tryEmit("Booking ${booking.tripCode} updated to $newTripStatus.")
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Booking update failed") }
        }
    }

    fun adminSyncAllBookings() {
        // Non-admins return silently, with no snackbar.
        if (!isAdmin.value) return
        viewModelScope.launch {
            // The returned count picks the message: 0 means nothing needed syncing, while 3 gives
            // "Synced 3 shipper booking(s)…".
            repository.adminBackfillAllBookingsToMarketplace()
                .onSuccess { count ->
                    val msg = if (count > 0) {
                        "Synced $count shipper booking(s) to Admin & Transporter Marketplace."
                    } else {
                        "All shipper bookings are already synced live."
                    }
                    _snackbarMessages.tryEmit(msg)
                }
                .onFailure { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Failed to sync shipper bookings")
                }
        }
    }

    /**
     * Admin publishes system configuration changes (version launch / maintenance mode / fee policy)
     * and reports the outcome as a snackbar message.
     */
    fun adminSaveSystemConfig(config: SystemConfig) {
        if (!isAdmin.value) return
        // The previous config is captured before launching, so transitions are judged against the
        // state at the moment the save was requested.
        val prev = systemConfigState.value
        val versionLaunch = config.latestVersionCode > prev.latestVersionCode
        viewModelScope.launch {
            val o = repository.adminSaveSystemConfig(config)
            if (o.isSuccess) {
                val label = PlatformFeeMode.fromApi(config.platformFeeMode).shortLabel
                val feePct = PlatformFeeCalculator.formatPercent(config.platformFeePercent)
                val tdsPct = PlatformFeeCalculator.formatPercent(config.tdsPercent)
                // Maintenance transitions take priority over a version launch. For example,
                // enabling maintenance while raising latestVersionCode from 41 to 42 reports only
                // the maintenance message.
                val message = when {
                    !prev.maintenanceMode && config.maintenanceMode ->
                        "Maintenance Mode ENABLED live. Non-admin users are gated & notice emails queued."
                    prev.maintenanceMode && !config.maintenanceMode ->
                        "Maintenance Mode DISABLED. Normal platform access restored for all users."
                    versionLaunch -> {
                        // A blank version name falls back to the code. For example, code 42 with a
                        // blank name gives "App v42 (Build 42)".
                        val versionName = config.latestVersionName.ifBlank { "${config.latestVersionCode}" }
                        "App v$versionName (Build ${config.latestVersionCode}) launched live! In-app alerts & auto-emails triggered."
                    }
                    else -> "Policy synced live: Platform Fee $feePct ($label) · TDS $tdsPct."
                }
                _snackbarMessages.tryEmit(message)
            }
            o.exceptionOrNull()?.let { _snackbarMessages.tryEmit(it.localizedMessage ?: "Failed to save system config") }
        }
    }

    /**
     * One-tap maintenance toggle; all other config fields are kept as they are.
     */
    fun adminSetMaintenanceMode(enabled: Boolean) {
        if (!isAdmin.value) return
        val current = systemConfigState.value
        // Asking for the current state does nothing, so no save happens and no message is shown.
        if (current.maintenanceMode == enabled) return
        // Only maintenanceMode changes in the copy. Because prev differs, the save path emits the
        // enabled or disabled message rather than the policy message.
        adminSaveSystemConfig(
            current.copy(
                maintenanceMode = enabled
            )
        )
    }

    /**
     * Runs the duplicacy diagnostic and deletes the duplicates it finds.
     * Admins scan the whole platform; other users scan only their own trips/loads.
     */
    fun runDuplicacyDiagnostic() {
        // The flag is set before launching, so a second call while a run is active returns at
        // once.
        if (_isRunningDiagnostic.value) return
        _isRunningDiagnostic.value = true

        viewModelScope.launch {
            try {
                // Admin status picks the scan scope, and both scopes delete the duplicates they
                // find.
                val result = if (isAdmin.value) {
                    repository.adminDiagnoseAndCleanPlatformDuplicates(autoDeleteDuplicates = true)
                } else {
                    repository.diagnoseAndCleanUserDuplicates(currentUserId, autoFix = true)
                }

                if (result.isSuccess) {
                    val report = result.getOrThrow()
                    _diagnosticReport.value = report
                    // When nothing is deleted, the scan counts are reported instead. For example,
                    // scanning 12 trips and 5 loads gives "All clear: 0 duplicates across 12 trips
                    // & 5 loads."
                    val message = if (report.totalDuplicatesDeleted > 0) {
                        "Cleaned ${report.totalDuplicatesDeleted} duplicate(s): " +
                                "${report.duplicateTripsDeleted} trips, ${report.duplicateLoadsDeleted} loads, ${report.duplicateBidsDeleted} bids."
                    } else {
                        "All clear: 0 duplicates across ${report.scannedTripsCount} trips & ${report.scannedLoadsCount} loads."
                    }
                    _snackbarMessages.tryEmit(message)
                }
                result.exceptionOrNull()?.let { e ->
                    _snackbarMessages.tryEmit(e.localizedMessage ?: "Duplicacy diagnostic failed")
                }
            } finally {
                // This sits in finally so the flag is cleared even if the repository throws or the
                // coroutine is cancelled. Otherwise the guard above would block every later run.
                _isRunningDiagnostic.value = false
            }
        }
    }

    /**
     * Private companion, so TAG is visible only within this class. Being const, it is a
     * compile-time String constant.
     */
    private companion object {
        const val TAG = "TruckwalaVM"
    }
}
