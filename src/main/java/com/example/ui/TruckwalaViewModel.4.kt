/*
 * Keeps the navigation state and live data streams for a fleet-management screen, and gates admin
 * actions by the user's role. Repository flows are turned into StateFlows that start as Loading.
 * The profile stream drives isAdmin and effectiveRole, which decide allowedTabs and whether the
 * managed directory is queried at all. Navigation methods write the private MutableStateFlows, and
 * an init collector moves the selected tab back to an allowed one whenever the role changes. Admin
 * actions launch repository writes and report the outcome through the snackbar flow and optional
 * callbacks.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppAlert
import com.example.data.Assignment
import com.example.data.AttendanceLog
import com.example.data.DriverTrip
import com.example.data.Employee
import com.example.data.FinanceTransaction
import com.example.data.FleetDocument
import com.example.data.ManagedDirectoryUser
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.Settlement
import com.example.data.TripExpense
import com.example.data.TripLeg
import com.example.data.TripStop
import com.example.data.TruckwalaRepository
import com.example.data.UserAccount
import com.example.data.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Property initializers and init blocks run in the order they appear, so anything that reads
 * another property must be declared after it.
 */
class TruckwalaViewModel : ViewModel() {

    /**
     * Every stream and write below goes through this one repository reference.
     */
    private val repository: TruckwalaRepository = TruckwalaRepository.get()

    // The active session user is the Fleet Owner.
    val currentUserId: String = "fleet_owner@demo.example"

    /**
     * Set by selectTab and openFleetManagement, and reset by the second init block when the
     * current tab stops being allowed.
     */
    private val _selectedTab = MutableStateFlow(MainTab.HOME)
    /**
     * NONE means no sub-screen is open. Switching tabs through any path here resets it to NONE.
     */
    private val _subScreen = MutableStateFlow(SubScreen.NONE)
    /**
     * Holds the scope handed to openReportsScreen until closeSubScreen clears it.
     */
    private val _reportInitialScope = MutableStateFlow<ReportUserScope?>(null)
    private val _activeTripCode = MutableStateFlow<String?>(null)
    private val _showPayoutSheet = MutableStateFlow(false)
    private val _inspectedUserId = MutableStateFlow<String?>(null)
    /**
     * Null means no role preview. A non-null value is passed to resolveEffectiveRole, and
     * selectTab(ADMIN) clears it for admins.
     */
    private val _previewRole = MutableStateFlow<PortalRole?>(null)

    // Exposed UI Flows
    
    // Profile check: makes sure there's a UserProfile saved for the current ID.
    init {
        // This collector is separate from userProfileState and stays active for the whole
        // viewModelScope. It seeds data only when an Error message contains "not found" in any
        // letter case; any other error, and any Success, leaves it idle. The seed is a profile
        // with owner and admin roles plus an opening account, written in a single setup call.
        viewModelScope.launch {
            // Seed profile for the current user on start if none exists
            repository.getUserProfile(currentUserId).collect { profile ->
                if (profile is UiState.Error && profile.message.contains("not found", ignoreCase = true)) {
                    // Create user full profile and general account details for the current session user
                    val myProfile = UserProfile(
                        userId = currentUserId,
                        displayName = "Demo Owner",
                        primaryRole = PortalRole.FLEET_OWNER.firestoreValue,
                        approvedRoles = listOf(PortalRole.FLEET_OWNER.firestoreValue, PortalRole.ADMIN.firestoreValue),
                        activeRole = PortalRole.FLEET_OWNER.firestoreValue,
                        verificationStatus = "VERIFIED",
                        accountStatus = "ACTIVE",
                        alternatePhoneMasked = "+91-0000XXXXXX",
                        createdAtEpoch = System.currentTimeMillis()
                    )
                    val fleetOwnerAccount = UserAccount(
                        userId = currentUserId,
                        walletBalance = 78_000L, // ₹78k
                        fastagBalance = 25_000L   // ₹25k
                    )
                    repository.setupNewUserProfile(myProfile, fleetOwnerAccount)
                }
            }
        }
    }

    /**
     * Every StateFlow below shares this pattern: it starts as Loading, and WhileSubscribed(5000)
     * keeps the repository query alive for five seconds after the last collector leaves, so a
     * short gap such as a screen rebuild doesn't restart it.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val userProfileState: StateFlow<UiState<UserProfile?>> = repository.getUserProfile(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val userAccountState: StateFlow<UiState<UserAccount?>> = repository.getUserAccount(currentUserId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val employeesState: StateFlow<UiState<List<Employee>>> = repository.getEmployees()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val activeAssignmentsState: StateFlow<UiState<List<Assignment>>> = repository.getActiveAssignments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val attendanceState: StateFlow<UiState<List<AttendanceLog>>> = repository.getAttendanceLogs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val expensesState: StateFlow<UiState<List<TripExpense>>> = repository.getActiveExpenses()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val settlementsState: StateFlow<UiState<List<Settlement>>> = repository.getSettlements()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val alertsState: StateFlow<UiState<List<AppAlert>>> = repository.getAlerts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val driverTripsState: StateFlow<UiState<List<DriverTrip>>> = repository.getDriverTrips()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val tripLegsState: StateFlow<UiState<List<TripLeg>>> = repository.getTripLegs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val tripStopsState: StateFlow<UiState<List<TripStop>>> = repository.getTripStops()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val financeTransactionsState: StateFlow<UiState<List<FinanceTransaction>>> = repository.getFinanceTransactions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    val documentsState: StateFlow<UiState<List<FleetDocument>>> = repository.getFleetDocuments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    // One-shot snackbar messages.
    private val _snackbarMessages = kotlinx.coroutines.flow.MutableSharedFlow<String>(replay = 1)
    /**
     * Because replay is 1, the latest message is delivered again to each new collector, so a
     * screen that resubscribes can show the last message a second time.
     */
    val snackbarMessages = _snackbarMessages.asSharedFlow()

    // Database portal access role resolution (Roles & Permissions matrix)
    private val isAdmin: StateFlow<Boolean> = userProfileState.map { state ->
        (state as? UiState.Success)?.data?.isAdmin() == true
    }.stateIn(viewModelScope, SharingStarted.Lazily, false)

    /**
     * Any profile state other than Success gives GUEST, as does a missing profile. Lazily starts
     * on the first collector and never stops after that; the init collector below subscribes
     * through allowedTabs, so this value follows the profile from construction on.
     */
    private val effectiveRole: StateFlow<PortalRole> = combine(userProfileState, _previewRole) { profileState, preview ->
        val profile = (profileState as? UiState.Success)?.data
        profile?.resolveEffectiveRole(preview) ?: PortalRole.GUEST
    }.stateIn(viewModelScope, SharingStarted.Lazily, PortalRole.GUEST)

    /**
     * Tabs are kept only when the role can reach their featureArea, then sorted by order, so the
     * first item is always the lowest-order allowed tab. The list holds only ACCOUNTS until the
     * role first arrives.
     */
    private val allowedTabs: StateFlow<List<MainTab>> = effectiveRole.map { role ->
        MainTab.entries
            .filter { role.canAccess(it.featureArea) }
            .sortedBy { it.order }
    }.stateIn(viewModelScope, SharingStarted.Lazily, listOf(MainTab.ACCOUNTS))

    /**
     * This must come after isAdmin, because restartableManagedDirectory reads isAdmin while this
     * property is being initialized.
     */
    val managedDirectoryState: StateFlow<UiState<List<ManagedDirectoryUser>>> = restartableManagedDirectory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun restartableManagedDirectory() = isAdmin.flatMapLatest { adminActive ->
        if (adminActive) repository.getManagedDirectory() else kotlinx.coroutines.flow.flowOf(UiState.Success(emptyList()))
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

    init {
        viewModelScope.launch {
            // If the role no longer allows the selected tab, the view falls back to the
            // lowest-order allowed tab and closes any sub-screen. Writing _selectedTab triggers
            // this combine once more; the new tab is then allowed, so the collector stops there.
            // With an empty list it falls back to ACCOUNTS, and writing the same value again
            // doesn't re-emit, so the collector doesn't loop.
            combine(_selectedTab, allowedTabs) { tab, tabs -> tab to tabs }.collect { (tab, tabs) ->
                if (tab !in tabs) {
                    val fallback = tabs.minByOrNull { it.order } ?: MainTab.ACCOUNTS
                    _selectedTab.value = fallback
                    _subScreen.value = SubScreen.NONE
                }
            }
        }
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
                inviterUserId = existingLinkedUid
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

    private companion object

}
