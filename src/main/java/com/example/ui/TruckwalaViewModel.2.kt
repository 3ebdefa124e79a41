/*
 * Holds the screen state for a role-based freight app: navigation choices, busy flags and a set of
 * repository streams, each wrapped in a UiState and cached with stateIn in viewModelScope. Admin
 * status comes from a grant stream, a bootstrapped-admin check and the user's own role invite.
 * That status drives the effective role, the allowed tabs and whether admin-only streams are
 * requested with enabled set to true. Tracking merges booked trips with marketplace loads (for
 * admins only), picks the one matching the active trip code and follows its live telemetry. On
 * creation the init block prepares the workspace, then syncs, backfills and cleans duplicates in
 * that order, and keeps the selected tab inside the allowed set.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes the signed-in user's id plus the initial display name, email, role and WhatsApp
 * preference. These seed ensureInitialWorkspace and act as fallbacks until the profile stream
 * delivers, and initialEmail also keys the role invite lookup. Every stream below uses
 * viewModelScope with WhileSubscribed(5000), so an upstream keeps running for five seconds after
 * its last collector leaves and a quick resubscribe reuses it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TruckwalaViewModel(
    private val repository: TruckwalaRepository,
    val currentUserId: String,
    private val initialDisplayName: String,
    initialEmail: String,
    initialRole: PortalRole,
    initialWhatsappUpdates: Boolean
) : ViewModel() {

    /**
     * Starts on BOOK_TRUCK, but the collector in init replaces it with the first allowed tab as
     * soon as the role's tab list excludes it.
     */
    private val _selectedTab = MutableStateFlow(MainTab.BOOK_TRUCK)
    val selectedTab: StateFlow<MainTab> = _selectedTab.asStateFlow()

    private val _subScreen = MutableStateFlow(SubScreen.NONE)
    val subScreen: StateFlow<SubScreen> = _subScreen.asStateFlow()

    /**
     * Null means no preset scope; in the shown code the value is only exposed, never set.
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

    /**
     * effectiveRole reads this only while the user is an admin; for anyone else a preview role set
     * here has no effect on role or tabs.
     */
    private val _previewRole = MutableStateFlow<PortalRole?>(null)
    val previewRole: StateFlow<PortalRole?> = _previewRole.asStateFlow()

    /**
     * Every admin-gated combine reads this. MutableStateFlow drops equal values, so only a change
     * to a new number re-runs those combines and restarts their queries through flatMapLatest.
     */
    private val _adminRetryTrigger = MutableStateFlow(0)

    private val _isSubmittingBooking = MutableStateFlow(false)
    val isSubmittingBooking: StateFlow<Boolean> = _isSubmittingBooking.asStateFlow()

    // Duplicacy diagnostic / cleanup report state
    private val _diagnosticReport = MutableStateFlow<DuplicacyDiagnosticReport?>(null)
    val diagnosticReport: StateFlow<DuplicacyDiagnosticReport?> = _diagnosticReport.asStateFlow()

    private val _isRunningDiagnostic = MutableStateFlow(false)
    val isRunningDiagnostic: StateFlow<Boolean> = _isRunningDiagnostic.asStateFlow()

    /**
     * A nullable id rather than a Boolean, so a screen can tell which single load is busy.
     */
    private val _submittingLoadId = MutableStateFlow<String?>(null)
    val submittingLoadId: StateFlow<String?> = _submittingLoadId.asStateFlow()

    // Wallet transaction processing
    private val _isProcessingWalletTx = MutableStateFlow(false)
    val isProcessingWalletTx: StateFlow<Boolean> = _isProcessingWalletTx.asStateFlow()
    private val _isProcessingRecoveryAction = MutableStateFlow(false)
    val isProcessingRecoveryAction: StateFlow<Boolean> = _isProcessingRecoveryAction.asStateFlow()

    // GPS states
    private val _isBroadcastingGps = MutableStateFlow(false)
    val isBroadcastingGps: StateFlow<Boolean> = _isBroadcastingGps.asStateFlow()

    private val _isPingingGps = MutableStateFlow(false)
    val isPingingGps: StateFlow<Boolean> = _isPingingGps.asStateFlow()

    private val _gpsStatusMessage = MutableStateFlow<String?>(null)
    val gpsStatusMessage: StateFlow<String?> = _gpsStatusMessage.asStateFlow()

    // Live GPS track breadcrumbs (accumulated live coordinates)
    private val _gpsBreadcrumbs = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())
    /**
     * Collectors are notified only when a different list is assigned, because a StateFlow does not
     * re-emit a value equal to the current one.
     */
    val gpsBreadcrumbs: StateFlow<List<Pair<Double, Double>>> = _gpsBreadcrumbs.asStateFlow()
    private val _isSubmittingKyc = MutableStateFlow(false)
    val isSubmittingKyc: StateFlow<Boolean> = _isSubmittingKyc.asStateFlow()

    private val _isSavingWhatsApp = MutableStateFlow(false)
    val isSavingWhatsApp: StateFlow<Boolean> = _isSavingWhatsApp.asStateFlow()
    private val _isSavingEmailPrefs = MutableStateFlow(false)
    val isSavingEmailPrefs: StateFlow<Boolean> = _isSavingEmailPrefs.asStateFlow()

    private val _kycRestrictionNotice = MutableStateFlow<KycRestrictionNotice?>(null)
    val kycRestrictionNotice: StateFlow<KycRestrictionNotice?> = _kycRestrictionNotice.asStateFlow()

    /**
     * There is no replay, so a message sent while nobody collects is lost. With a collector, up to
     * four messages can queue; once that buffer is full, tryEmit returns false and the text is
     * dropped.
     */
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    // Domain streams for reactive loading and error states.
    val profileState: StateFlow<UiState<UserProfile>> =
        repository.observeProfile(currentUserId)
            .map<UserProfile, UiState<UserProfile>> { UiState.Success(it) }
            .catch { emitStreamError(it, "profile") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    // Admin access comes from the admin grant, the bootstrapped-admin flag or an active
    // admin invite; the profile role alone does not unlock it.
    private val adminGrantState: StateFlow<Boolean> =
        repository.observeAdminGrant(currentUserId)
            .catch { emit(false) }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                repository.isCurrentUserBootstrappedAdmin(),
            )
    /**
     * Starts as null, so admin access through an invite appears only after the first invite
     * arrives; the email it looks up is fixed at construction.
     */
    private val ownRoleInviteState: StateFlow<RoleInvite?> =
        repository.observeOwnRoleInvite(initialEmail)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Re-evaluated whenever the grant or the invite changes. Example: an invite whose role equals
     * ADMIN's apiValue but whose accountStatus is anything other than "ACTIVE" gives false, unless
     * the grant or the bootstrap check is true; the same invite with "ACTIVE" gives true.
     */
    private val isAdmin: StateFlow<Boolean> = combine(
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
     * initialRole otherwise, so the first tab list is right before any stream emits.
     */
    private val effectiveRole: StateFlow<PortalRole> = combine(
        profileState,
        isAdmin,
        previewRole,
    ) { profileState, isAdmin, override ->
        when {
            // Admin status wins over the profile's stored role. An admin with previewRole set sees
            // that role, and setting it back to null returns to ADMIN.
            isAdmin -> override ?: PortalRole.ADMIN
            // While the profile is still Loading or has failed, the constructor's initialRole is
            // used instead.
            profileState is UiState.Success -> profileState.data.role
            else -> initialRole
        }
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
    private val systemConfigState: StateFlow<SystemConfig> = repository.observeSystemConfig()
        .catch { emit(SystemConfig()) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            SystemConfig(),
        )
    // Administration streams follow the admin flag and restart on every retry trigger.
    private val managedDirectoryState: StateFlow<UiState<List<ManagedDirectoryUser>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observeManagedDirectory(enabled = enabled)
                .map<List<ManagedDirectoryUser>, UiState<List<ManagedDirectoryUser>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "managed users") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val auditLogsState: StateFlow<UiState<List<AuditLogEntry>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observeAuditLogs(enabled = enabled)
                .map<List<AuditLogEntry>, UiState<List<AuditLogEntry>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "audit logs") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val platformFeeLedgerState: StateFlow<UiState<List<PlatformFeeLedgerEntry>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observePlatformFeeLedger(enabled = enabled)
                .map<List<PlatformFeeLedgerEntry>, UiState<List<PlatformFeeLedgerEntry>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "platform fees") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Combines admin status with the inspected id; a change to either cancels the previous trip
     * query and starts a new one.
     */
    private val inspectedUserTripsState: StateFlow<UiState<List<TripRecord>>> = combine(
        isAdmin,
        _inspectedUserId,
    ) { isAdmin, userId -> isAdmin to userId }
        .flatMapLatest { (enabled, userId) ->
            if (enabled) {
                // With no inspected user set, an admin sees their own trips.
                repository.observeTrips(userId ?: currentUserId)
                    .map<List<TripRecord>, UiState<List<TripRecord>>> { UiState.Success(it) }
                    .catch { emitStreamError(it, "user trip report snapshot") }
            } else {
                // Non-admins get a constant empty success, which is also the initial value, so
                // they never see Loading here.
                flowOf<UiState<List<TripRecord>>>(UiState.Success(emptyList()))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Success(emptyList()))

    /**
     * Not gated on admin status: every user subscribes to marketplace loads, though
     * trackableTripsState uses them only for admins.
     */
    private val marketplaceLoadsState: StateFlow<UiState<List<MarketplaceLoad>>> =
        repository.observeMarketplaceLoads()
            .map<List<MarketplaceLoad>, UiState<List<MarketplaceLoad>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "marketplace bookings") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Success(null) differs from Loading here: it means the stream delivered and no record exists
     * yet.
     */
    private val ownKycState: StateFlow<UiState<KycVerificationRecord?>> =
        repository.observeOwnKyc(currentUserId)
            .map<KycVerificationRecord?, UiState<KycVerificationRecord?>> { UiState.Success(it) }
            .catch { emitStreamError(it, "KYC profile") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val adminKycQueueState: StateFlow<UiState<List<KycVerificationRecord>>> = combine(
        isAdmin,
        _adminRetryTrigger,
    ) { isAdmin, _ -> isAdmin }
        .flatMapLatest { enabled ->
            repository.observeAdminKycQueue(enabled = enabled)
                .map<List<KycVerificationRecord>, UiState<List<KycVerificationRecord>>> { UiState.Success(it) }
                .catch { emitStreamError(it, "verification queue") }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Keyed by the current user rather than admin status, so it runs for every role.
     */
    private val whatsappAlertsState: StateFlow<UiState<List<WhatsAppAlertRecord>>> =
        repository.observeWhatsAppAlerts(currentUserId)
            .map<List<WhatsAppAlertRecord>, UiState<List<WhatsAppAlertRecord>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "WhatsApp alerts") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val emailNotificationsState: StateFlow<UiState<List<EmailNotificationRecord>>> =
        repository.observeEmailNotifications(currentUserId)
            .map<List<EmailNotificationRecord>, UiState<List<EmailNotificationRecord>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "auto email notifications") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Covers only the user's own trips; an admin's view of another user's trips comes from
     * inspectedUserTripsState.
     */
    private val tripsState: StateFlow<UiState<List<TripRecord>>> = repository.observeTrips(currentUserId)
        .map<List<TripRecord>, UiState<List<TripRecord>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "trips") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val bidsState: StateFlow<UiState<List<CarrierBid>>> = repository.observeBids(currentUserId)
        .map<List<CarrierBid>, UiState<List<CarrierBid>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "bids") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val loadsState: StateFlow<UiState<List<LoadItem>>> = repository.observeLoads(currentUserId)
        .map<List<LoadItem>, UiState<List<LoadItem>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "loads") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val returnTrucksState: StateFlow<UiState<List<ReturnTruckPost>>> = repository.observeReturnTrucks(currentUserId)
        .map<List<ReturnTruckPost>, UiState<List<ReturnTruckPost>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "return trucks") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val fleetVehiclesState: StateFlow<UiState<List<FleetVehicle>>> = repository.observeFleetVehicles(currentUserId)
        .map<List<FleetVehicle>, UiState<List<FleetVehicle>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "fleet vehicles") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val fleetDriversState: StateFlow<UiState<List<FleetDriver>>> = repository.observeFleetDrivers(currentUserId)
        .map<List<FleetDriver>, UiState<List<FleetDriver>>> { UiState.Success(it) }
        .catch { emitStreamError(it, "fleet drivers") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val walletTransactionsState: StateFlow<UiState<List<WalletTransaction>>> =
        repository.observeWalletTransactions(currentUserId)
            .map<List<WalletTransaction>, UiState<List<WalletTransaction>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "wallet passbook") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    private val userWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>> =
        repository.observeUserWalletRequests(currentUserId)
            .map<List<WalletApprovalRequest>, UiState<List<WalletApprovalRequest>>> { UiState.Success(it) }
            .catch { emitStreamError(it, "wallet approval requests") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Non-admins pass enabled=false, so they see whatever the repository returns for that case.
     * Bumping the retry trigger restarts the query after a caught error, because catch ends the
     * inner flow.
     */
    private val adminWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>> = combine(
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
    private val adminRecoveryRequestsState: StateFlow<UiState<List<PasswordRecoveryRequest>>> = combine(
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
    private val trackableTripsState: StateFlow<List<TripRecord>> = combine(
        tripsState,
        marketplaceLoadsState,
        isAdmin,
    ) { tripsState, marketplaceLoadsState, isAdmin ->
        val bookedTrips = (tripsState as? UiState.Success)?.data.orEmpty()
        // For admins, marketplace loads are converted with toTripRecord and added; a loading or
        // failed marketplace stream counts as no loads.
        val marketplaceTrips = if (isAdmin) {
            (marketplaceLoadsState as? UiState.Success)?.data.orEmpty().map { it.toTripRecord() }
        } else {
            emptyList()
        }
        // Booked trips come first, so if a booked trip and a marketplace load share a trip code,
        // firstOrNull in activeTrackTrip picks the booked one. Example: 2 booked trips plus 3
        // marketplace loads give 5 trackable entries for an admin and 2 for anyone else.
        bookedTrips + marketplaceTrips
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null when no trackable trip has the selected code, for instance while trips are still
     * loading.
     */
    private val activeTrackTrip: StateFlow<TripRecord?> = combine(
        trackableTripsState,
        activeTripCode,
    ) { trips, code -> trips.firstOrNull { it.tripCode == code } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest cancels the telemetry subscription for the previous trip before following the
     * new one.
     */
    private val liveTelemetryState: StateFlow<LiveVehicleTelemetry?> = activeTrackTrip
        .map { it?.tripCode }
        .flatMapLatest { tripId ->
            if (tripId == null) {
                // No selected trip means no telemetry, emitted as a single null.
                flowOf(null)
            } else {
                repository.observeLiveVehicleTelemetry(tripId)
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
                    // An empty tab list falls back to PROFILE.
                    _selectedTab.value = tabs.firstOrNull() ?: MainTab.PROFILE
                }
            }
        }

    }
}
