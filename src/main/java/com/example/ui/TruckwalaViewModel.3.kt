/*
 * Holds the screen state for the app's portal as read-only StateFlows backed by private mutable
 * flows: the selected tab, the sub-screen, the admin role preview and the data streams. The
 * streams themselves are declared as typed UiState lists or records. The visible logic covers four
 * jobs: merging user profiles with role invites into one sorted directory, mapping each portal
 * role to its bottom-nav tabs, turning a failed stream into a UiState.Error, and letting an admin
 * switch the workspace preview. Previewing a role resets navigation and reports the change through
 * the snackbar flow.
 */
package com.example.ui

import android.util.Log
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
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertRecord
import com.example.data.normalizeEmailDocId
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class TruckwalaViewModel : ViewModel() {

    /**
     * Used by mergeDirectoryEntries to sort the entry whose userId equals this value to the top of
     * the directory.
     */
    val currentUserId: String

    // Navigation State
    private val _selectedTab = MutableStateFlow(MainTab.BOOK_TRUCK)
    /**
     * Starts on BOOK_TRUCK, and setPreviewRole overwrites it with the first tab of the previewed
     * role.
     */
    val selectedTab: StateFlow<MainTab> = _selectedTab

    private val _subScreen = MutableStateFlow(SubScreen.NONE)
    val subScreen: StateFlow<SubScreen> = _subScreen

    private val _reportInitialScope = MutableStateFlow(ReportUserScope.ALL)
    val reportInitialScope: StateFlow<ReportUserScope> = _reportInitialScope

    private val _activeTripCode = MutableStateFlow("")
    val activeTripCode: StateFlow<String> = _activeTripCode

    private val _showPayoutSheet = MutableStateFlow(false)
    val showPayoutSheet: StateFlow<Boolean> = _showPayoutSheet

    private val _inspectedUserId = MutableStateFlow("")
    val inspectedUserId: StateFlow<String> = _inspectedUserId

    /** Admin-only: temporarily preview another portal role's workspace (null = System Admin). */
    private val _previewRole = MutableStateFlow<PortalRole?>(null)
    /**
     * ADMIN is never stored here, because setPreviewRole maps ADMIN to null before writing.
     */
    val previewRole: StateFlow<PortalRole?> = _previewRole

    /** Incremented to re-subscribe admin streams. */
    private val _adminRetryTrigger = MutableStateFlow(0)

    // Booking Form State
    val isSubmittingBooking: StateFlow<Boolean> = _isSubmittingBooking
    val diagnosticReport: StateFlow<DuplicacyDiagnosticReport?> = _diagnosticReport
    val isRunningDiagnostic: StateFlow<Boolean> = _isRunningDiagnostic
    val submittingLoadId: StateFlow<String?> = _submittingLoadId
    val isProcessingWalletTx: StateFlow<Boolean> = _isProcessingWalletTx
    val isProcessingRecoveryAction: StateFlow<Boolean> = _isProcessingRecoveryAction
    val isBroadcastingGps: StateFlow<Boolean> = _isBroadcastingGps
    val isPingingGps: StateFlow<Boolean> = _isPingingGps
    val gpsStatusMessage: StateFlow<String> = _gpsStatusMessage
    val gpsBreadcrumbs: StateFlow<List<Pair<Double, Double>>> = _gpsBreadcrumbs
    val isSubmittingKyc: StateFlow<Boolean> = _isSubmittingKyc
    val isSavingWhatsApp: StateFlow<Boolean> = _isSavingWhatsApp
    val isSavingEmailPrefs: StateFlow<Boolean> = _isSavingEmailPrefs
    val kycRestrictionNotice: StateFlow<KycRestrictionNotice?> = _kycRestrictionNotice

    // Snackbar event channel
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 10)
    /**
     * No replay, so messages emitted while nobody collects are lost. With collectors attached,
     * tryEmit succeeds until ten messages sit unconsumed; after that it returns false and the
     * message is dropped, because the default overflow policy suspends and tryEmit cannot suspend.
     */
    val snackbarMessages: SharedFlow<String> = _snackbarMessages

    val profileState: StateFlow<UiState<UserProfile>>

    val adminGrantState: StateFlow<Boolean>

    val ownRoleInviteState: StateFlow<RoleInvite?>

    /**
     * Gates setPreviewRole: when this is false, preview requests are ignored without any snackbar.
     */
    val isAdmin: StateFlow<Boolean>

    val effectiveRole: StateFlow<PortalRole>

    val allowedTabs: StateFlow<List<MainTab>>

    val systemConfigState: StateFlow<SystemConfig>

    val managedDirectoryState: StateFlow<UiState<List<ManagedDirectoryUser>>>

    val auditLogsState: StateFlow<UiState<List<AuditLogEntry>>>

    val platformFeeLedgerState: StateFlow<UiState<List<PlatformFeeLedgerEntry>>>

    val inspectedUserTripsState: StateFlow<UiState<List<TripRecord>>>

    val marketplaceLoadsState: StateFlow<UiState<List<MarketplaceLoad>>>

    val ownKycState: StateFlow<UiState<KycVerificationRecord>>

    val adminKycQueueState: StateFlow<UiState<List<KycVerificationRecord>>>

    val whatsappAlertsState: StateFlow<UiState<List<WhatsAppAlertRecord>>>

    val emailNotificationsState: StateFlow<UiState<List<EmailNotificationRecord>>>

    val tripsState: StateFlow<UiState<List<TripRecord>>>

    val bidsState: StateFlow<UiState<List<CarrierBid>>>

    val loadsState: StateFlow<UiState<List<LoadItem>>>

    val returnTrucksState: StateFlow<UiState<List<ReturnTruckPost>>>

    val fleetVehiclesState: StateFlow<UiState<List<FleetVehicle>>>

    val fleetDriversState: StateFlow<UiState<List<FleetDriver>>>

    val walletTransactionsState: StateFlow<UiState<List<WalletTransaction>>>

    val userWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>>

    val adminWalletRequestsState: StateFlow<UiState<List<WalletApprovalRequest>>>

    val adminRecoveryRequestsState: StateFlow<UiState<List<PasswordRecoveryRequest>>>

    val trackableTripsState: StateFlow<List<TripRecord>>

    val activeTrackTrip: StateFlow<TripRecord?>

    val liveTelemetryState: StateFlow<LiveVehicleTelemetry?>

    /** Merges all user profiles with role invites into the managed directory list. */
    private fun mergeDirectoryEntries(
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
            // A blank id falls back to userId, and the result fills both the id and userId of the
            // entry.
            val id = user.id.ifBlank { user.userId }
            val email = normalizeEmailDocId(user.email)
            // Users whose email does not normalize are not recorded, so they can never suppress an
            // invite row. They are also never flagged as invitedCredential.
            if (email != null) seenEmails.add(email)
            // Profile rows are always marked linkedGoogleAccount, while invitedCredential is set
            // only when an invite exists under the same normalized email.
            merged.add(
                ManagedDirectoryUser(
                    id = id,
                    userId = id,
                    displayName = user.displayName.ifBlank { "Truckwala Partner" },
                    email = user.email,
                    role = PortalRole.fromApi(user.role),
                    accountStatus = user.accountStatus.ifBlank { "ACTIVE" },
                    walletBalance = user.walletBalance,
                    fastagBalance = user.fastagBalance,
                    linkedGoogleAccount = true,
                    invitedCredential = email != null && inviteByEmail.containsKey(email),
                ),
            )
        }

        for (invite in invites) {
            // Uses the same key rule as inviteByEmail, so the duplicate check and the
            // invitedCredential lookup agree on which invite matches which user.
            val email = normalizeEmailDocId(invite.email) ?: invite.id.lowercase()
            if (email in seenEmails) continue
            merged.add(
                ManagedDirectoryUser(
                    id = "invite:$email",
                    userId = invite.linkedUserId?.takeIf { id -> id.isNotBlank() && users.any { it.id == id } },
                    displayName = invite.displayName.ifBlank { "Invited Partner" },
                    email = invite.email.ifBlank { email },
                    role = PortalRole.fromApi(invite.role),
                    accountStatus = invite.accountStatus.ifBlank { "ACTIVE" },
                    walletBalance = invite.walletBalance,
                    fastagBalance = invite.fastagBalance,
                    linkedGoogleAccount = false,
                    invitedCredential = true,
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
    private suspend fun <T> FlowCollector<UiState<T>>.emitStreamError(
        error: Throwable,
        entityLabel: String,
    ) {
        // Walks error, then its cause, and so on until a null cause. It takes the first
        // FirebaseFirestoreException anywhere in that chain, even when it is wrapped several
        // levels deep.
        val firestore = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Plain cancellation is rethrown so coroutine cancellation propagates instead of showing
        // as a UI error. A cancellation that wraps a Firestore exception is still reported as an
        // error.
        if (firestore == null && error is CancellationException) throw error
        val cause = firestore ?: error
        Log.w("TruckwalaVM", "Error observing $entityLabel", cause)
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

    private companion object
}
