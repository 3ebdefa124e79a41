/*
 * The ADMIN tab. A row of section chips (AdminSection) picks one of seven lists: the user
 * directory, password recovery tickets, the KYC queue, wallet requests, marketplace bookings, the
 * system config and the audit and fee ledgers. Each list arrives as a UiState and shows a spinner
 * while loading, its error with a retry, or its rows. Every change goes out through a callback to
 * the view model; the one exception is the cloud password reset, which calls the backend client
 * from here (submitCloudPasswordReset below).
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.AuditLogEntry
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.Msg91BackendClient
import com.example.data.PasswordRecoveryRequest
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.PlatformFeeMode
import com.example.data.PortalRole
import com.example.data.RecoveryRequestStatus
import com.example.data.ReportUserScope
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.WalletApprovalRequest
import com.example.data.WalletRequestStatus
import com.example.data.extractMobileFromSyntheticEmail
import com.example.data.validateRegistrationPassword
import com.example.ui.UiState
import com.example.ui.components.PortalChip
import com.example.ui.components.StatusPill
import com.example.ui.formatInr
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.FuelTypography
import com.example.ui.theme.InterFontFamily
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.deepSlate
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueText
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import com.example.ui.theme.verifiedAmberBg
import com.example.ui.theme.verifiedAmberText
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Renders the admin tab from state passed in and sends every edit back through the callbacks. Its
 * own state is limited to the selected section and the targets of the open dialogs and sheets.
 * Each list arrives as a UiState and is turned into LazyColumn items by stateItems. Review
 * decisions do not call their callback straight away: the card stores a target, and a dialog below
 * collects notes before calling out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminControlScreen(
    currentUserId: String,
    currentUserEmail: String,
    usersState: UiState<List<ManagedDirectoryUser>>,
    loadsState: UiState<List<MarketplaceLoad>>,
    kycQueueState: UiState<List<KycVerificationRecord>>,
    walletRequestsState: UiState<List<WalletApprovalRequest>>,
    isProcessingWalletTx: Boolean,
    recoveryRequestsState: UiState<List<PasswordRecoveryRequest>>,
    isProcessingRecoveryAction: Boolean,
    systemConfig: SystemConfig,
    feeLedgerState: UiState<List<PlatformFeeLedgerEntry>>,
    auditLogsState: UiState<List<AuditLogEntry>>,
    inspectedUserTripsState: UiState<List<TripRecord>>,
    diagnosticReport: DuplicacyDiagnosticReport?,
    isRunningDiagnostic: Boolean,
    onRefreshAdminData: () -> Unit,
    onUpdateSystemConfig: (SystemConfig) -> Unit,
    onSetMaintenanceMode: (Boolean) -> Unit,
    onOnboardUser: (String, String, PortalRole, Long, Long, (Result<Unit>) -> Unit) -> Unit,
    onSaveManagedUser: (ManagedDirectoryUser, String, PortalRole, String, Long, Long, (Result<Unit>) -> Unit) -> Unit,
    onQuickChangeRole: (ManagedDirectoryUser, PortalRole) -> Unit,
    onDeleteUser: (ManagedDirectoryUser, (Result<Unit>) -> Unit) -> Unit,
    onInspectUser: (String?) -> Unit,
    onOverrideTrip: (String, TripRecord, String, Boolean) -> Unit,
    onReviewRecovery: (PasswordRecoveryRequest, Boolean, String) -> Unit,
    onReviewKyc: (KycVerificationRecord, KycStatus, String, Boolean) -> Unit,
    onReviewWalletRequest: (WalletApprovalRequest, Boolean, String) -> Unit,
    onOverrideBooking: (MarketplaceLoad, String, Boolean) -> Unit,
    onSyncAllBookings: () -> Unit,
    onRunDiagnostic: () -> Unit,
    onPreviewMaintenanceScreen: () -> Unit,
    onOpenExport: (ReportUserScope?) -> Unit,
    onOpenAppAnalysis: () -> Unit,
    onPreviewRole: (PortalRole?) -> Unit,
    onOpenFleetManagement: () -> Unit
) {
    // rememberSaveable keeps the chosen section across activity recreation. The dialog targets
    // below use plain remember, so recreation closes any open dialog or sheet but the section
    // stays selected.
    var section by rememberSaveable { mutableStateOf(AdminSection.USERS) }
    // Dialog and sheet targets; null means closed.
    var showAddUser by remember { mutableStateOf(false) }
    // Holds the row the admin tapped Manage on. The sheet at the bottom looks this user up again
    // in the live list by key, so this value is only a fallback snapshot.
    var managedUser by remember { mutableStateOf<ManagedDirectoryUser?>(null) }
    // Set only when the admin moves from the manage sheet to trip inspection. Clearing it closes
    // the trips sheet and also tells the view model to stop inspecting.
    var tripsUser by remember { mutableStateOf<ManagedDirectoryUser?>(null) }
    // Pair of the ticket and the decision: true opens the resolve dialog, false the reject dialog.
    // promptManualReview fills it and the NotesDialog below clears it on confirm or dismiss.
    var manualReview by remember { mutableStateOf<Pair<PasswordRecoveryRequest, Boolean>?>(null) }
    var cloudResetTicket by remember { mutableStateOf<PasswordRecoveryRequest?>(null) }
    // Filled only after a successful cloud reset. Nothing in this screen clears it, so the message
    // stays above the recovery list while this composable stays in composition.
    var recoveryNotice by remember { mutableStateOf<String?>(null) }
    // Pair of the dossier and the status chosen by its Approve, Reject or Flag fraud button. The
    // notes dialog near the end reads it.
    var kycDecision by remember { mutableStateOf<Pair<KycVerificationRecord, KycStatus>?>(null) }
    // Pair of the wallet request and the decision: true for approve, false for reject. It drives
    // the title and the confirm label of its notes dialog.
    var walletReview by remember { mutableStateOf<Pair<WalletApprovalRequest, Boolean>?>(null) }
    // Only a Success state yields rows. While the list is loading or has failed, this is empty, so
    // the manage sheet falls back to the picked snapshot and the reset dialog cannot prefill a
    // user ID.
    val users = (usersState as? UiState.Success)?.data.orEmpty()
    // Counts a row as the signed-in admin when the ids match or the emails match ignoring case.
    // Either match alone is enough. The result is passed to ManageUserSheet as isCurrentAdminSelf.
    val isSelf = { user: ManagedDirectoryUser ->
        user.userId == currentUserId || user.email.equals(currentUserEmail, ignoreCase = true)
    }
    // The recovery and wallet cards get these lambdas wrapped in the prompt classes at the end of
    // the file. That turns them into no-argument callbacks bound to one request.
    val promptManualReview: (PasswordRecoveryRequest, Boolean) -> Unit = { request, resolved -> manualReview = request to resolved }
    val promptCloudReset: (PasswordRecoveryRequest) -> Unit = { cloudResetTicket = it }
    val promptWalletReview: (WalletApprovalRequest, Boolean) -> Unit = { request, approve -> walletReview = request to approve }

    // Header, chip row and list stack vertically. The list takes the remaining height through
    // weight(1f), so only the list scrolls while the header and chips stay fixed.
    Column(modifier = Modifier.fillMaxSize().background(AppCanvasBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Admin Control", style = FuelTypography.headlineSmall, fontWeight = FontWeight.Bold, color = deepSlate)
                Text(currentUserEmail, style = FuelTypography.bodySmall, color = slateMuted, fontFamily = InterFontFamily)
            }
            // The same callback is used by every Retry button in stateItems, so a header refresh
            // and a retry reload the same admin data.
            IconButton(onClick = onRefreshAdminData, modifier = Modifier.testTag("admin_refresh_button")) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh admin data", tint = truckOrange)
            }
        }
        // horizontalScroll lets the seven chips run past the screen width instead of wrapping or
        // squeezing.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The enum's declaration order sets the chip order. Tapping a chip only changes
            // section, which swaps the items the LazyColumn below emits.
            AdminSection.entries.forEach { entry ->
                PortalChip(label = entry.label, selected = section == entry, onClick = { section = entry })
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("admin_section_list"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each branch adds its own intro or tool items first and then the list items from
            // stateItems. Exactly one branch runs per composition.
            when (section) {
                AdminSection.USERS -> {
                    item {
                        // The trailing lambda fills the intro's action slot on the right. This is
                        // the only intro in the screen that passes a button there.
                        AdminSectionIntro("Managed users", "Invite by Google email, then edit role, status and balances.") {
                            // Only raises showAddUser. The dialog itself is composed outside the
                            // LazyColumn, after the main column.
                            Button(
                                onClick = { showAddUser = true },
                                colors = ButtonDefaults.buttonColors(containerColor = truckOrange),
                                modifier = Modifier.testTag("add_user_button")
                            ) { Text("Add user", fontFamily = InterFontFamily, fontWeight = FontWeight.Bold) }
                        }
                    }
                    // Sits between the intro and the user rows, so it shows whatever state the
                    // users list is in.
                    item { WorkspaceCard(onPreviewRole, onOpenFleetManagement) }
                    // A quick role change goes straight to onQuickChangeRole with no confirmation
                    // dialog, unlike the recovery, KYC and wallet decisions. The card itself skips
                    // picks of the current role.
                    stateItems(usersState, "No users in the directory yet.", onRefreshAdminData) { user ->
                        AdminUserCard(user, onManage = { managedUser = user }, onQuickRole = { role -> onQuickChangeRole(user, role) })
                    }
                }
                AdminSection.RECOVERY -> {
                    item {
                        // The action slot is an empty lambda here and in the other plain intros,
                        // so nothing renders on the right.
                        AdminSectionIntro("Password recovery", "Tickets from accounts that cannot receive a reset mail.") {}
                    }
                    // The notice item exists only while recoveryNotice is non-null. When present,
                    // it appears between the intro and the ticket rows.
                    recoveryNotice?.let { notice -> item { AdminNoticeCard(notice, isError = false) } }
                    // The recovery and wallet lists pass NoContentType as the row content type.
                    // The other lists keep the default of null.
                    stateItems(recoveryRequestsState, "No recovery tickets.", onRefreshAdminData, NoContentType) { request ->
                        RecoveryTicketCard(
                            request = request,
                            isProcessing = isProcessingRecoveryAction,
                            onResolve = ResolveTicketPrompt(promptManualReview, request),
                            onReject = RejectTicketPrompt(promptManualReview, request),
                            onCloudReset = CloudPasswordResetPrompt(promptCloudReset, request)
                        )
                    }
                }
                // The KYC cards have no processing flag, so their buttons stay enabled while a
                // decision is in flight.
                AdminSection.KYC -> {
                    item { AdminSectionIntro("KYC queue", "Approve, reject or flag submitted dossiers.") {} }
                    // Each button only stores record and status in kycDecision. The decision
                    // reaches the view model once the notes dialog is confirmed.
                    stateItems(kycQueueState, "No KYC dossiers submitted.", onRefreshAdminData) { record ->
                        KycReviewCard(record, onDecide = { status -> kycDecision = record to status })
                    }
                }
                AdminSection.WALLET -> {
                    item { AdminSectionIntro("Wallet requests", "UPI recharges and withdrawals awaiting approval.") {} }
                    // isProcessingWalletTx disables the approve and reject buttons of every wallet
                    // card at once, not just the card being decided.
                    stateItems(walletRequestsState, "No wallet requests.", onRefreshAdminData, NoContentType) { request ->
                        WalletRequestCard(
                            request = request,
                            isProcessing = isProcessingWalletTx,
                            onApprove = ApproveWalletRequestPrompt(promptWalletReview, request),
                            onReject = RejectWalletRequestPrompt(promptWalletReview, request)
                        )
                    }
                }
                AdminSection.BOOKINGS -> {
                    item {
                        // The tools card comes before the bookings, so sync and scan stay
                        // reachable even when the list is empty or has failed.
                        BookingToolsCard(diagnosticReport, isRunningDiagnostic, onSyncAllBookings, onRunDiagnostic)
                    }
                    // The card hands over a status string and a release flag. The load itself is
                    // added here before forwarding.
                    stateItems(loadsState, "No marketplace bookings.", onRefreshAdminData) { load ->
                        BookingOverrideCard(load, onOverride = { status, release -> onOverrideBooking(load, status, release) })
                    }
                }
                // The system section is a single item holding the whole editor. The config is
                // passed in as a plain value, not a UiState, so there is no loading or error
                // branch.
                AdminSection.SYSTEM -> item {
                    SystemConfigEditor(systemConfig, onUpdateSystemConfig, onSetMaintenanceMode, onPreviewMaintenanceScreen)
                }
                AdminSection.AUDIT -> {
                    // The export card leads the audit section, above both the fee ledger and the
                    // audit log.
                    item { ExportCard(onOpenExport, onOpenAppAnalysis) }
                    item {
                        // Sums totalPlatformFee over loaded entries only. While the ledger is
                        // loading or has failed, the sum is 0. For example, entries of 120 and 80
                        // give 200 before formatInr formats it.
                        val totalFees = (feeLedgerState as? UiState.Success)?.data.orEmpty().sumOf { it.totalPlatformFee }
                        AdminSectionIntro("Platform fee ledger", "Fees collected: ₹${formatInr(totalFees)}") {}
                    }
                    stateItems(feeLedgerState, "No fees settled yet.", onRefreshAdminData) { entry -> FeeLedgerRow(entry) }
                    // Rows keep the order in which auditLogsState delivers them. Nothing in this
                    // screen sorts them.
                    item { AdminSectionIntro("Audit log", "Every admin action, newest first.") {} }
                    stateItems(auditLogsState, "No audit entries yet.", onRefreshAdminData) { entry -> AuditLogRow(entry) }
                }
            }
        }
    }

    // onOnboardUser is handed over unchanged. The dialog decides when to call it, and the dialog
    // closes only through onDismiss.
    if (showAddUser) {
        AddManagedUserDialog(onCreate = onOnboardUser, onDismiss = { showAddUser = false })
    }
    // Looks the picked user up by key in the current directory list. If the row has vanished or
    // the list is not in Success, the snapshot taken at tap time is shown instead.
    managedUser?.let { picked ->
        // The sheet follows the live directory entry, so a saved change shows at once.
        val user = users.firstOrNull { it.key == picked.key } ?: picked
        // The name is trimmed here before forwarding. Role, status and both balances go on exactly
        // as the sheet produced them, and the sheet receives the result through onResult.
        ManageUserSheet(
            user = user,
            isCurrentAdminSelf = isSelf(user),
            onSaveChanges = { name, role, status, wallet, fastag, onResult ->
                onSaveManagedUser(user, name.trim(), role, status, wallet, fastag, onResult)
            },
            onInspectTrips = {
                managedUser = null
                tripsUser = user
                onInspectUser(user.userId)
            },
            onDeleteUser = { onResult -> onDeleteUser(user, onResult) },
            onDismiss = { managedUser = null }
        )
    }
    // Dismissing the trips sheet clears the target and calls onInspectUser(null), which ends the
    // inspection started from the manage sheet.
    tripsUser?.let { user ->
        ModalBottomSheet(
            onDismissRequest = {
                tripsUser = null
                onInspectUser(null)
            },
            containerColor = pureWhite
        ) {
            // A trip override needs the user's id. When userId is null the tap does nothing.
            InspectUserTripsSheetContent(user, inspectedUserTripsState) { trip, status, release ->
                user.userId?.let { uid -> onOverrideTrip(uid, trip, status, release) }
            }
        }
    }
    // Destructures the Pair. resolved picks both the wording and the flag passed to
    // onReviewRecovery.
    manualReview?.let { (request, resolved) ->
        NotesDialog(
            title = if (resolved) "Resolve ticket ${request.ticketCode}" else "Reject ticket ${request.ticketCode}",
            message = "${request.fullName} · ${request.primaryContact}",
            confirmLabel = if (resolved) "Mark resolved" else "Reject ticket",
            onConfirm = { notes ->
                onReviewRecovery(request, resolved, notes)
                manualReview = null
            },
            onDismiss = { manualReview = null }
        )
    }
    // A successful reset routes the ticket through onReviewRecovery with resolved true. It then
    // stores the server message as recoveryNotice and closes the dialog by clearing
    // cloudResetTicket.
    cloudResetTicket?.let { ticket ->
        CloudPasswordResetDialog(
            ticket = ticket,
            users = users,
            onAutoResolveTicket = { request, notes -> onReviewRecovery(request, true, notes) },
            onResetSuccess = { message ->
                recoveryNotice = message
                cloudResetTicket = null
            },
            onDismiss = { cloudResetTicket = null }
        )
    }
    // Reached through the destructured Pair of the record and the status chosen on its card.
    kycDecision?.let { (record, status) ->
        var suspend by remember(record.id) { mutableStateOf(true) }
        // The title and confirm label use the status label, for example "Confirm" followed by the
        // label of the chosen status.
        NotesDialog(
            title = "${status.label}: ${record.legalName}",
            message = "The owner is told of the decision by email.",
            confirmLabel = "Confirm ${status.label}",
            extra = {
                if (status == KycStatus.FLAGGED_FRAUD) {
                    // The suspend row appears only for a fraud flag. Approve and reject dialogs
                    // show just the notes field.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = suspend, onCheckedChange = { suspend = it }, modifier = Modifier.testTag("kyc_suspend_checkbox"))
                        Text("Suspend the account", style = FuelTypography.bodyMedium, fontFamily = InterFontFamily)
                    }
                }
            },
            onConfirm = { notes ->
                onReviewKyc(record, status, notes, status == KycStatus.FLAGGED_FRAUD && suspend)
                kycDecision = null
            },
            onDismiss = { kycDecision = null }
        )
    }
    // Both the title and the message include the amount and request details, so the admin sees
    // what is approved before confirming.
    walletReview?.let { (request, approve) ->
        NotesDialog(
            title = if (approve) "Approve ₹${formatInr(request.amount)}" else "Reject ₹${formatInr(request.amount)}",
            message = "${request.userName} · ${request.requestType} · ${request.upiId}",
            confirmLabel = if (approve) "Approve" else "Reject",
            onConfirm = { notes ->
                onReviewWalletRequest(request, approve, notes)
                walletReview = null
            },
            onDismiss = { walletReview = null }
        )
    }
}

// Loading, error (with retry) or the rows of one list, as items of the section's LazyColumn.
private fun <T> LazyListScope.stateItems(
    state: UiState<List<T>>,
    emptyText: String,
    onRetry: () -> Unit,
    contentType: (T) -> Any? = { null },
    row: @Composable (T) -> Unit
) {
    // Loading and Error each add a single item. Success adds one item per row, or one neutral
    // notice when the list is empty.
    when (state) {
        is UiState.Loading -> item {
            // A centred spinner inside a padded full-width row stands in for the whole list while
            // it loads.
            Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator(color = truckOrange, modifier = Modifier.testTag("admin_loading"))
            }
        }
        is UiState.Error -> item {
            // The error row shows the state's message next to a Retry button that calls onRetry,
            // the same refresh the header icon uses.
            Surface(shape = RoundedCornerShape(12.dp), color = alertRedBg, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(state.message, color = alertRed, style = FuelTypography.bodySmall, fontFamily = InterFontFamily, modifier = Modifier.weight(1f))
                    TextButton(onClick = onRetry) { Text("Retry", color = alertRed, fontWeight = FontWeight.Bold) }
                }
            }
        }
        is UiState.Success -> if (state.data.isEmpty()) {
            // neutral = true gives the blue tint, so an empty list does not look like an error or
            // a success.
            item { AdminNoticeCard(emptyText, isError = false, neutral = true) }
        } else {
            // Rows get no key, so items are identified by position. Only the content type comes
            // from the caller.
            items(state.data, contentType = contentType) { row(it) }
        }
    }
}

/**
 * Title and subtitle take the remaining width, and the action slot sits at the right edge.
 */
@Composable
private fun AdminSectionIntro(title: String, subtitle: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = FuelTypography.labelLarge, fontWeight = FontWeight.Bold, color = deepSlate, fontFamily = InterFontFamily)
            Text(subtitle, style = FuelTypography.bodySmall, color = slateMuted, fontFamily = InterFontFamily)
        }
        action()
    }
}

/**
 * neutral takes priority over isError. neutral true with isError true still renders blue;
 * otherwise isError picks red, and the default is green.
 */
@Composable
private fun AdminNoticeCard(text: String, isError: Boolean, neutral: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = when { neutral -> softBlueTint; isError -> alertRedBg; else -> verifiedGreenBg },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text,
            color = when { neutral -> slateBody; isError -> alertRed; else -> verifiedGreen },
            style = FuelTypography.bodySmall,
            fontFamily = InterFontFamily,
            modifier = Modifier.padding(12.dp)
        )
    }
}

// White rounded card with a slate border, the frame every row in this screen uses.
@Composable
private fun AdminCard(content: @Composable () -> Unit) {
    // The fixed padding of 14 and spacing of 6 inside the card give every row the same inner
    // layout.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = pureWhite,
        border = BorderStroke(1.dp, slateBorder),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * The text column takes the free width and the pills sit on the right. A blank subtitle is left
 * out rather than shown as an empty line.
 */
@Composable
private fun CardTitle(title: String, subtitle: String, pills: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = FuelTypography.bodyMedium, fontWeight = FontWeight.Bold, color = deepSlate, fontFamily = InterFontFamily)
            // A blank subtitle is skipped, for example an audit entry with no actor email, so no
            // empty text line takes space.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = FuelTypography.bodySmall, color = slateMuted, fontFamily = InterFontFamily)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { pills() }
    }
}

@Composable
private fun DetailLine(text: String) {
    // Shared style for the secondary lines under a card title.
    Text(text, style = FuelTypography.bodySmall, color = slateBody, fontFamily = InterFontFamily)
}

// Pill colours for the status strings the admin lists carry.
@Composable
private fun StatusTag(status: String) {
    // The status is upper-cased with Locale.ROOT so that mixed-case input still matches. For
    // example, "delivered" becomes "DELIVERED" and turns green. Any unlisted value, such as
    // "PENDING", falls to amber.
    val (bg, fg) = when (status.uppercase(Locale.ROOT)) {
        "ACTIVE", "VERIFIED", "APPROVED", "RESOLVED", "DELIVERED" -> verifiedGreenBg to verifiedGreen
        "SUSPENDED", "REJECTED", "FLAGGED_FRAUD", "CANCELLED" -> alertRedBg to alertRed
        "IN_TRANSIT" -> truckPeachContainer to truckOrange
        else -> verifiedAmberBg to verifiedAmberText
    }
    // The pill shows the status as given, not the upper-cased form used for matching.
    StatusPill(status, bg, fg)
}

@Composable
private fun AdminUserCard(user: ManagedDirectoryUser, onManage: () -> Unit, onQuickRole: (PortalRole) -> Unit) {
    // Each card has its own menu flag, so opening one row's role menu does not open the others.
    var roleMenuOpen by remember { mutableStateOf(false) }
    AdminCard {
        CardTitle(user.displayName, user.email) {
            StatusTag(user.accountStatus)
            StatusPill(user.role.shortLabel, softBlueTint, softBlueText)
        }
        // The Google link flag picks the last part of the line: "Google linked" once the user has
        // signed in, otherwise "Invite pending sign-in".
        DetailLine(
            "Wallet ₹${formatInr(user.walletBalance)} · FASTag ₹${formatInr(user.fastagBalance)} · " +
                if (user.linkedGoogleAccount) "Google linked" else "Invite pending sign-in"
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The test tag includes the user key, so each row's button can be found separately.
            OutlinedButton(onClick = onManage, modifier = Modifier.testTag("manage_user_${user.key}")) {
                Text("Manage", fontFamily = InterFontFamily)
            }
            // The TextButton and its DropdownMenu share a Column, so the menu anchors under the
            // role button.
            Column {
                TextButton(onClick = { roleMenuOpen = true }, modifier = Modifier.testTag("quick_role_${user.key}")) {
                    Text("Role: ${user.role.label} ▾", color = truckOrange, fontFamily = InterFontFamily)
                }
                // Dismissing the menu from outside only closes it; no role is sent.
                DropdownMenu(expanded = roleMenuOpen, onDismissRequest = { roleMenuOpen = false }) {
                    // Lists every PortalRole, including ADMIN, unlike the preview buttons in
                    // WorkspaceCard.
                    PortalRole.entries.forEach { role ->
                        DropdownMenuItem(
                            text = { Text(role.label, fontFamily = InterFontFamily) },
                            onClick = {
                                roleMenuOpen = false
                                if (role != user.role) onQuickRole(role)
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RecoveryTicketCard(
    request: PasswordRecoveryRequest,
    isProcessing: Boolean,
    onResolve: () -> Unit,
    onReject: () -> Unit,
    onCloudReset: () -> Unit
) {
    AdminCard {
        // When the full name is blank, the contact is used as the title and also shown as the
        // subtitle.
        CardTitle(request.fullName.ifBlank { request.primaryContact }, request.primaryContact) {
            // The raw status passes through RecoveryRequestStatus.fromApi and back to its
            // apiValue, so the pill shows the normalised form.
            StatusTag(RecoveryRequestStatus.fromApi(request.status).apiValue)
        }
        Text(request.ticketCode, fontFamily = JetBrainsMonoFamily, style = FuelTypography.bodySmall, color = deepSlate)
        if (request.reason.isNotBlank()) DetailLine("Reason: ${request.reason}")
        // formatStamp shows "just now" when createdAt is null.
        DetailLine("Raised ${formatStamp(request.createdAt?.toDate())}")
        if (request.adminNotes.isNotBlank()) DetailLine("Admin notes: ${request.adminNotes}")
        // Action buttons appear only while the ticket maps to PENDING. Resolved or rejected
        // tickets are read-only.
        if (RecoveryRequestStatus.fromApi(request.status) == RecoveryRequestStatus.PENDING) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Opens the cloud reset dialog. Like the two buttons after it, it is disabled
                // while isProcessingRecoveryAction is true.
                Button(
                    onClick = onCloudReset,
                    enabled = !isProcessing,
                    colors = ButtonDefaults.buttonColors(containerColor = truckOrange),
                    modifier = Modifier.testTag("recovery_reset_${request.id}")
                ) { Text("Reset password", fontFamily = InterFontFamily) }
                OutlinedButton(onClick = onResolve, enabled = !isProcessing, modifier = Modifier.testTag("recovery_resolve_${request.id}")) {
                    Text("Resolve", fontFamily = InterFontFamily)
                }
                TextButton(onClick = onReject, enabled = !isProcessing, modifier = Modifier.testTag("recovery_reject_${request.id}")) {
                    Text("Reject", color = alertRed, fontFamily = InterFontFamily)
                }
            }
        }
    }
}

@Composable
private fun KycReviewCard(record: KycVerificationRecord, onDecide: (KycStatus) -> Unit) {
    // The raw status string is mapped once and reused for the pill.
    val status = KycStatus.fromApi(record.status)
    AdminCard {
        CardTitle(record.legalName, record.businessName) {
            StatusPill(PortalRole.fromApi(record.role).shortLabel, softBlueTint, softBlueText)
            StatusTag(status.apiValue)
        }
        DetailLine("PAN ${record.panNumber} · Aadhaar ${record.aadhaarMasked}")
        if (record.gstin.isNotBlank()) {
            // The GSTIN line appears only when a GSTIN exists, and then states whether
            // gstinPanMatched is set.
            DetailLine("GSTIN ${record.gstin} · " + if (record.gstinPanMatched) "matches PAN" else "does not match PAN")
        }
        // The DL and RC lines show only when their numbers are present. The DL line adds the
        // expiry text as stored.
        if (record.drivingLicenseNumber.isNotBlank()) DetailLine("DL ${record.drivingLicenseNumber} (till ${record.drivingLicenseExpiry})")
        if (record.vehicleRcNumber.isNotBlank()) DetailLine("RC ${record.vehicleRcNumber}")
        DetailLine("IFSC ${record.bankIfsc} · UPI ${record.upiId}")
        // Blank document names are dropped before joining with a comma and space. With only the
        // primary and selfie names set, the line lists those two.
        DetailLine("Documents: " + listOf(record.primaryDocName, record.secondaryDocName, record.selfieDocName).filter { it.isNotBlank() }.joinToString())
        // A score of 50 or more turns the line red; for example 49 stays slate and 50 is red. Risk
        // flags are appended only when non-blank.
        Text(
            "Risk score ${record.riskScore}" + if (record.riskFlags.isNotBlank()) " · ${record.riskFlags}" else "",
            style = FuelTypography.bodySmall,
            fontFamily = InterFontFamily,
            color = if (record.riskScore >= 50) alertRed else slateBody
        )
        if (record.reviewNotes.isNotBlank()) DetailLine("Notes: ${record.reviewNotes}")
        // The decision buttons show whatever the dossier's current status is. There is no pending
        // check here, unlike the recovery and wallet cards.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(
                onClick = { onDecide(KycStatus.VERIFIED) },
                colors = ButtonDefaults.buttonColors(containerColor = verifiedGreen),
                modifier = Modifier.testTag("kyc_approve_${record.id}")
            ) { Text("Approve", fontFamily = InterFontFamily) }
            OutlinedButton(onClick = { onDecide(KycStatus.REJECTED) }, modifier = Modifier.testTag("kyc_reject_${record.id}")) {
                Text("Reject", fontFamily = InterFontFamily)
            }
            TextButton(onClick = { onDecide(KycStatus.FLAGGED_FRAUD) }, modifier = Modifier.testTag("kyc_fraud_${record.id}")) {
                Text("Flag fraud", color = alertRed, fontFamily = InterFontFamily)
            }
        }
    }
}

@Composable
private fun WalletRequestCard(
    request: WalletApprovalRequest,
    isProcessing: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit
) {
    AdminCard {
        // Name and formatted amount form the title, and the requester's email is the subtitle.
        CardTitle("${request.userName} · ₹${formatInr(request.amount)}", request.userEmail) {
            StatusPill(request.requestType, softBlueTint, softBlueText)
            StatusTag(request.status)
        }
        // The UPI app name is appended only when present.
        DetailLine("UPI ${request.upiId}" + if (request.upiApp.isNotBlank()) " via ${request.upiApp}" else "")
        Text(request.referenceId, fontFamily = JetBrainsMonoFamily, style = FuelTypography.bodySmall, color = deepSlate)
        DetailLine("Requested ${formatStamp(request.createdAt?.toDate())}")
        if (request.adminNotes.isNotBlank()) DetailLine("Admin notes: ${request.adminNotes}")
        // Compares the raw status string with PENDING's apiValue exactly. Only pending requests
        // get approve and reject buttons.
        if (request.status == WalletRequestStatus.PENDING.apiValue) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(
                    onClick = onApprove,
                    enabled = !isProcessing,
                    colors = ButtonDefaults.buttonColors(containerColor = verifiedGreen),
                    modifier = Modifier.testTag("wallet_approve_${request.id}")
                ) { Text("Approve", fontFamily = InterFontFamily) }
                OutlinedButton(onClick = onReject, enabled = !isProcessing, modifier = Modifier.testTag("wallet_reject_${request.id}")) {
                    Text("Reject", fontFamily = InterFontFamily)
                }
            }
        }
    }
}

@Composable
private fun BookingToolsCard(
    report: DuplicacyDiagnosticReport?,
    isRunning: Boolean,
    onSyncAllBookings: () -> Unit,
    onRunDiagnostic: () -> Unit
) {
    AdminCard {
        CardTitle("Marketplace bookings", "Sync every shipper booking to the marketplace, or scan for duplicates.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sync has no busy flag here, so it stays tappable while a duplicate scan runs.
            Button(onClick = onSyncAllBookings, colors = ButtonDefaults.buttonColors(containerColor = truckOrange)) {
                Text("Sync all bookings", fontFamily = InterFontFamily)
            }
            // The scan button is disabled while isRunning, and it shows a small spinner in front
            // of "Scanning…".
            OutlinedButton(onClick = onRunDiagnostic, enabled = !isRunning) {
                if (isRunning) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = truckOrange)
                    Spacer(Modifier.width(6.dp))
                }
                Text(if (isRunning) "Scanning…" else "Run duplicate scan", fontFamily = InterFontFamily)
            }
        }
        // The report section appears only once a report exists. It stays on screen after later
        // scans until the view model replaces it.
        report?.let { r ->
            HorizontalDivider(color = slateBorder)
            Text("Duplicate scan · ${r.scopeLabel} · ${r.scannedAtLabel}", style = FuelTypography.labelLarge, fontFamily = InterFontFamily, color = deepSlate)
            DetailLine(
                "Scanned ${r.scannedUsersCount} users, ${r.scannedTripsCount} trips, ${r.scannedLoadsCount} loads, " +
                    "${r.scannedBidsCount} bids, ${r.scannedReturnTrucksCount} return trucks"
            )
            DetailLine(
                "Removed ${r.totalDuplicatesDeleted}: ${r.duplicateTripsDeleted} trips, ${r.duplicateLoadsDeleted} loads, " +
                    "${r.duplicateBidsDeleted} bids, ${r.duplicateReturnTrucksDeleted} return trucks"
            )
            // Each entry of deletedRecordsLog is shown as its own monospace line, in list order.
            r.deletedRecordsLog.forEach { line ->
                Text(line, fontFamily = JetBrainsMonoFamily, style = FuelTypography.bodySmall, color = slateMuted)
            }
        }
    }
}

@Composable
private fun BookingOverrideCard(load: MarketplaceLoad, onOverride: (String, Boolean) -> Unit) {
    AdminCard {
        // Falls back to the load id when the trip code is blank.
        CardTitle(load.tripCode.ifBlank { load.id }, load.shipperName) {
            StatusTag(load.tripStatus)
            StatusPill(if (load.escrowReleased) "ESCROW PAID" else "ESCROW LOCKED", softBlueTint, softBlueText)
        }
        // Only the text before the first comma of each place is kept. "Pune, Maharashtra" becomes
        // "Pune", and a value without a comma stays whole.
        DetailLine("${load.origin.substringBefore(",")} → ${load.destination.substringBefore(",")} · ${load.vehicleType}")
        DetailLine("Offer ₹${formatInr(load.offerAmount)} · Carrier ${load.assignedCarrierName.ifBlank { "not assigned" }}")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sends "IN_TRANSIT" with release false, moving the booking without touching escrow.
            OutlinedButton(onClick = { onOverride("IN_TRANSIT", false) }, modifier = Modifier.testTag("booking_transit_${load.id}")) {
                Text("In transit", fontFamily = InterFontFamily)
            }
            // Only Settle passes true for the release flag, together with "DELIVERED".
            Button(
                onClick = { onOverride("DELIVERED", true) },
                colors = ButtonDefaults.buttonColors(containerColor = verifiedGreen),
                modifier = Modifier.testTag("booking_settle_${load.id}")
            ) { Text("Settle", fontFamily = InterFontFamily) }
            // Cancel sends "CANCELLED" with release false.
            TextButton(onClick = { onOverride("CANCELLED", false) }, modifier = Modifier.testTag("booking_cancel_${load.id}")) {
                Text("Cancel", color = alertRed, fontFamily = InterFontFamily)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ExportCard(onOpenExport: (ReportUserScope?) -> Unit, onOpenAppAnalysis: () -> Unit) {
    AdminCard {
        CardTitle("Reports", "Export a report for one scope, or open the full app analysis.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The scopes come from ReportUserScope.availableScopes for the ADMIN role with isAdmin
            // true, one button each. A tap sends that scope to onOpenExport.
            ReportUserScope.availableScopes(PortalRole.ADMIN, isAdmin = true).forEach { scope ->
                OutlinedButton(onClick = { onOpenExport(scope) }) { Text(scope.shortLabel, fontFamily = InterFontFamily) }
            }
        }
        // Opens the full app analysis, a separate path from the per-scope export buttons.
        Button(onClick = onOpenAppAnalysis, colors = ButtonDefaults.buttonColors(containerColor = deepSlate)) {
            Text("Full app analysis", fontFamily = InterFontFamily)
        }
    }
}

// The admin's own workspace: preview the portal as another role, or open the fleet screen that
// the admin's tabs lack.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkspaceCard(onPreviewRole: (PortalRole?) -> Unit, onOpenFleetManagement: () -> Unit) {
    AdminCard {
        CardTitle("Workspace", "Preview the portal as another role, or manage fleets and drivers.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // ADMIN is filtered out, so the buttons offer previews of the other roles only. The
            // test tag uses each role's apiValue.
            PortalRole.entries.filter { it != PortalRole.ADMIN }.forEach { role ->
                OutlinedButton(onClick = { onPreviewRole(role) }, modifier = Modifier.testTag("admin_preview_${role.apiValue}")) {
                    Text("Preview as ${role.label}", fontFamily = InterFontFamily)
                }
            }
        }
        // Opens the fleet and driver screen through its own callback.
        Button(
            onClick = onOpenFleetManagement,
            colors = ButtonDefaults.buttonColors(containerColor = deepSlate),
            modifier = Modifier.testTag("admin_fleet_button")
        ) { Text("Fleet & drivers", fontFamily = InterFontFamily) }
    }
}

@Composable
private fun FeeLedgerRow(entry: PlatformFeeLedgerEntry) {
    AdminCard {
        CardTitle(entry.tripCode, entry.carrierName) {
            // The fee mode string is mapped through PlatformFeeMode.fromApi so the pill shows its
            // short label.
            StatusPill(PlatformFeeMode.fromApi(entry.platformFeeMode).shortLabel, softBlueTint, softBlueText)
        }
        // Shows the stored fare, fee, TDS and payout as they are. Nothing here recomputes one from
        // the others.
        DetailLine(
            "Fare ₹${formatInr(entry.grossFare)} · Fee ₹${formatInr(entry.totalPlatformFee)} · " +
                "TDS ₹${formatInr(entry.tdsAmount)} · Payout ₹${formatInr(entry.netCarrierPayout)}"
        )
        DetailLine("Settled ${formatStamp(entry.createdAt?.toDate())}")
    }
}

@Composable
private fun AuditLogRow(entry: AuditLogEntry) {
    AdminCard {
        // The action is the title and the actor's email the subtitle; a blank email hides the
        // subtitle line.
        CardTitle(entry.action, entry.actorEmail)
        DetailLine(entry.summary)
        DetailLine("${entry.targetId} · ${formatStamp(entry.createdAt?.toDate())}")
    }
}

/**
 * Builds a new SimpleDateFormat on each call, so no formatter instance is shared. Locale.ROOT
 * fixes the month abbreviations regardless of the device language. The pattern gives a two-digit
 * day, short month, four-digit year and 24-hour time, and a null date gives "just now".
 */
private fun formatStamp(date: java.util.Date?): String =
    date?.let { SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ROOT).format(it) } ?: "just now"

// A confirm dialog with a notes field, used for every review decision in this screen.
@Composable
private fun NotesDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {}
) {
    // Plain remember with no key. Each dialog starts with empty notes because the dialog leaves
    // composition when its target is cleared.
    var notes by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontFamily = InterFontFamily, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message line comes from the caller, for example the ticket's name and
                // contact or the wallet request's details.
                Text(message, style = FuelTypography.bodySmall, color = slateBody, fontFamily = InterFontFamily)
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Admin notes") },
                    modifier = Modifier.fillMaxWidth().testTag("admin_notes_input")
                )
                // The caller's extra content goes below the notes field. Only the KYC fraud
                // decision passes something here.
                extra()
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(notes.trim()) },
                colors = ButtonDefaults.buttonColors(containerColor = truckOrange),
                modifier = Modifier.testTag("admin_notes_confirm")
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = pureWhite
    )
}

// Resets a user's password through the backend: the target uid is prefilled from the directory
// entry whose email or mobile matches the ticket, and the new password must pass the same rule
// registration uses.
@Composable
private fun CloudPasswordResetDialog(
    ticket: PasswordRecoveryRequest,
    users: List<ManagedDirectoryUser>,
    onAutoResolveTicket: (PasswordRecoveryRequest, String) -> Unit,
    onResetSuccess: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Context and clipboard are captured here because submitCloudPasswordReset runs outside
    // composition.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The coroutine scope is tied to this dialog's composition. Clearing the ticket closes the
    // dialog and cancels any work still running in it.
    val scope = rememberCoroutineScope()
    // A ticket email matches a user email ignoring case. Otherwise a ticket mobile matches the
    // mobile taken from the user's email; when that extraction gives null, the trimmed email
    // itself is compared. The first match wins, and with no match the uid is empty.
    val matchedUid = users.firstOrNull { user ->
        (ticket.email.isNotBlank() && user.email.equals(ticket.email.trim(), ignoreCase = true)) ||
            (ticket.mobileNumber.isNotBlank() && (extractMobileFromSyntheticEmail(user.email) ?: user.email.trim()) == ticket.mobileNumber.trim())
    }?.userId.orEmpty()
    // Seeded from matchedUid once per ticket id. A later change to the users list does not
    // overwrite what is in the field.
    val uid = remember(ticket.id) { mutableStateOf(matchedUid) }
    val newPassword = remember(ticket.id) { mutableStateOf("") }
    val adminNotes = remember(ticket.id) { mutableStateOf("") }
    // Set before the coroutine starts and cleared by submitCloudPasswordReset. While it is true
    // every field, Cancel and outside dismissal are blocked.
    val isSubmitting = remember(ticket.id) { mutableStateOf(false) }
    val errorMessage = remember(ticket.id) { mutableStateOf("") }
    // Checked on every recomposition with the same rule as registration. Submit stays disabled
    // while it is non-null.
    val passwordProblem = validateRegistrationPassword(newPassword.value)
    // A tap outside is ignored while a reset is running, so the shared state cannot be dropped
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text("Reset password", fontFamily = InterFontFamily, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailLine("${ticket.ticketCode} · ${ticket.primaryContact}")
                // Editable so the admin can type a uid when no directory entry matched.
                OutlinedTextField(
                    value = uid.value,
                    onValueChange = { uid.value = it },
                    label = { Text("User ID") },
                    singleLine = true,
                    enabled = !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth().testTag("cloud_reset_uid_input")
                )
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it },
                    label = { Text("Temporary password") },
                    singleLine = true,
                    enabled = !isSubmitting.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().testTag("cloud_reset_password_input")
                )
                // The rule message is hidden while the field is empty, so an untouched dialog
                // shows no error.
                if (newPassword.value.isNotEmpty() && passwordProblem != null) {
                    Text(passwordProblem, color = alertRed, style = FuelTypography.bodySmall, fontFamily = InterFontFamily)
                }
                OutlinedTextField(
                    value = adminNotes.value,
                    onValueChange = { adminNotes.value = it },
                    label = { Text("Admin notes") },
                    enabled = !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth()
                )
                // Filled only by a failed submit and cleared at the start of the next one.
                if (errorMessage.value.isNotBlank()) {
                    Text(errorMessage.value, color = alertRed, style = FuelTypography.bodySmall, fontFamily = InterFontFamily)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isSubmitting.value = true
                    errorMessage.value = ""
                    scope.launch {
                        // The MutableState holders are passed by reference, so the helper can
                        // write back the busy flag and the error. It reads the password and notes
                        // at the moment it runs.
                        submitCloudPasswordReset(
                            context, uid.value.trim(), newPassword, clipboard, ticket,
                            onAutoResolveTicket, onResetSuccess, isSubmitting, adminNotes, errorMessage
                        )
                    }
                },
                enabled = !isSubmitting.value && uid.value.isNotBlank() && passwordProblem == null,
                colors = ButtonDefaults.buttonColors(containerColor = truckOrange),
                modifier = Modifier.testTag("cloud_reset_submit")
            ) { Text(if (isSubmitting.value) "Resetting…" else "Reset password") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting.value) { Text("Cancel") } },
        containerColor = pureWhite
    )
}

// The system config form. Drafts start from the live config and reset when it changes; Save
// sends the whole edited copy. Number fields must parse before Save is enabled.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SystemConfigEditor(
    config: SystemConfig,
    onUpdateSystemConfig: (SystemConfig) -> Unit,
    onSetMaintenanceMode: (Boolean) -> Unit,
    onPreviewMaintenanceScreen: () -> Unit
) {
    // Keyed on config, so any new config that is not equal to the old one throws away unsaved
    // drafts. A config equal to the current one keeps them.
    var draft by remember(config) { mutableStateOf(config) }
    // The numeric fields are edited as text so partial input such as "12." can be typed. They are
    // parsed below on each recomposition.
    var feeText by remember(config) { mutableStateOf(config.platformFeePercent.toString()) }
    var feeMinText by remember(config) { mutableStateOf(config.platformFeeMinInr.toString()) }
    var feeMaxText by remember(config) { mutableStateOf(config.platformFeeMaxInr.toString()) }
    var tdsText by remember(config) { mutableStateOf(config.tdsPercent.toString()) }
    var versionCodeText by remember(config) { mutableStateOf(config.latestVersionCode.toString()) }
    var minVersionText by remember(config) { mutableStateOf(config.minSupportedVersionCode.toString()) }
    // "12.5" parses to 12.5. "12,5" or an empty field gives null, which keeps Save disabled.
    val fee = feeText.toDoubleOrNull()
    // The rupee limits take whole numbers: "500" parses, but "500.0" is null.
    val feeMin = feeMinText.toLongOrNull()
    val feeMax = feeMaxText.toLongOrNull()
    val tds = tdsText.toDoubleOrNull()
    val versionCode = versionCodeText.toIntOrNull()
    val minVersion = minVersionText.toIntOrNull()
    // Save needs all six numeric fields to parse. Any one null disables it and shows the red hint.
    val allParsed = fee != null && feeMin != null && feeMax != null && tds != null && versionCode != null && minVersion != null

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AdminCard {
            CardTitle("Fees & tax", "Platform fee and TDS applied to new trips.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The fee mode is stored in the draft as the mode's apiValue, and the chip
                // matching that value is selected.
                PlatformFeeMode.entries.forEach { mode ->
                    PortalChip(
                        label = mode.shortLabel,
                        selected = draft.platformFeeMode == mode.apiValue,
                        onClick = { draft = draft.copy(platformFeeMode = mode.apiValue) }
                    )
                }
            }
            // Describes the draft's mode, so the text follows chip taps before anything is saved.
            DetailLine(PlatformFeeMode.fromApi(draft.platformFeeMode).description)
            ConfigField("Platform fee %", feeText, { feeText = it }, "config_fee_percent", KeyboardType.Decimal)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { ConfigField("Min fee ₹", feeMinText, { feeMinText = it }, "config_fee_min", KeyboardType.Number) }
                Column(Modifier.weight(1f)) { ConfigField("Max fee ₹", feeMaxText, { feeMaxText = it }, "config_fee_max", KeyboardType.Number) }
            }
            ConfigField("TDS %", tdsText, { tdsText = it }, "config_tds_percent", KeyboardType.Decimal)
        }
        AdminCard {
            CardTitle("Switches", "Platform-wide behaviour.")
            // Switches and plain text fields write straight into draft via copy. Only the numeric
            // fields wait until Save.
            ConfigSwitch("Auto escrow", draft.autoEscrowEnabled) { draft = draft.copy(autoEscrowEnabled = it) }
            ConfigSwitch("Allow new bookings", draft.allowNewBookings) { draft = draft.copy(allowNewBookings = it) }
            ConfigSwitch("Spot rate lock", draft.spotRateLockEnabled) { draft = draft.copy(spotRateLockEnabled = it) }
            ConfigSwitch("UPI payments", draft.upiPaymentsEnabled) { draft = draft.copy(upiPaymentsEnabled = it) }
            ConfigSwitch("Wallet-only settlements", draft.walletOnlySettlements) { draft = draft.copy(walletOnlySettlements = it) }
            ConfigField("Merchant UPI ID", draft.merchantUpiId, { draft = draft.copy(merchantUpiId = it) }, "config_merchant_upi")
            ConfigField("Announcement banner", draft.announcementBanner, { draft = draft.copy(announcementBanner = it) }, "config_announcement")
        }
        AdminCard {
            CardTitle("App release", "A higher build code prompts every user to update.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { ConfigField("Latest build", versionCodeText, { versionCodeText = it }, "config_version_code", KeyboardType.Number) }
                Column(Modifier.weight(1f)) { ConfigField("Version name", draft.latestVersionName, { draft = draft.copy(latestVersionName = it) }, "config_version_name") }
            }
            ConfigField("Minimum supported build", minVersionText, { minVersionText = it }, "config_min_version", KeyboardType.Number)
            ConfigField("Update title", draft.updateTitle, { draft = draft.copy(updateTitle = it) }, "config_update_title")
            ConfigField("Release notes", draft.updateReleaseNotes, { draft = draft.copy(updateReleaseNotes = it) }, "config_release_notes")
            ConfigField("Download URL", draft.updateDownloadUrl, { draft = draft.copy(updateDownloadUrl = it) }, "config_download_url")
            ConfigSwitch("Force update", draft.forceUpdate) { draft = draft.copy(forceUpdate = it) }
        }
        AdminCard {
            CardTitle("Maintenance", "Non-admin users see the maintenance screen while it is on.") {
                // The LIVE pill reads the saved config, not the draft, so it reflects what users
                // currently see.
                if (config.maintenanceMode) StatusPill("LIVE", alertRedBg, alertRed)
            }
            ConfigSwitch("Maintenance mode", draft.maintenanceMode) { draft = draft.copy(maintenanceMode = it) }
            ConfigField("Title", draft.maintenanceTitle, { draft = draft.copy(maintenanceTitle = it) }, "config_maintenance_title")
            ConfigField("Message", draft.maintenanceMessage, { draft = draft.copy(maintenanceMessage = it) }, "config_maintenance_message")
            ConfigField("ETA", draft.maintenanceEta, { draft = draft.copy(maintenanceEta = it) }, "config_maintenance_eta")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPreviewMaintenanceScreen) { Text("Preview screen", fontFamily = InterFontFamily) }
                // Disable now calls onSetMaintenanceMode(false) directly without Save. It appears
                // only while the saved config has maintenance on.
                if (config.maintenanceMode) {
                    Button(
                        onClick = { onSetMaintenanceMode(false) },
                        colors = ButtonDefaults.buttonColors(containerColor = alertRed),
                        modifier = Modifier.testTag("config_disable_maintenance")
                    ) { Text("Disable now", fontFamily = InterFontFamily) }
                }
            }
        }
        // A red hint shows whenever any numeric field fails to parse, next to the disabled Save
        // button.
        if (!allParsed) AdminNoticeCard("Enter plain numbers in the fee, TDS and build fields.", isError = true)
        // The non-null assertions rely on the button being enabled only when allParsed is true.
        // The parsed numbers replace the draft's numeric fields, and the whole copy goes out in
        // one call.
        Button(
            onClick = {
                onUpdateSystemConfig(
                    draft.copy(
                        platformFeePercent = fee!!,
                        platformFeeMinInr = feeMin!!,
                        platformFeeMaxInr = feeMax!!,
                        tdsPercent = tds!!,
                        latestVersionCode = versionCode!!,
                        minSupportedVersionCode = minVersion!!
                    )
                )
            },
            enabled = allParsed,
            modifier = Modifier.fillMaxWidth().testTag("config_save_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = truckOrange)
        ) { Text("Save system config", fontWeight = FontWeight.Bold, fontFamily = InterFontFamily) }
    }
}

@Composable
private fun ConfigField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Every config field is single-line. The keyboard type only picks the on-screen keyboard and
    // does not validate the text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

@Composable
private fun ConfigSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = FuelTypography.bodyMedium, fontFamily = InterFontFamily, color = deepSlate, modifier = Modifier.weight(1f))
        // The test tag is built from the label, for example "switch_Auto escrow", so labels must
        // stay distinct.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = truckOrange),
            modifier = Modifier.testTag("switch_$label")
        )
    }
}

/*
 * Sends an admin password reset for one user through the backend client and shows the outcome in
 * the dialog's shared state. Success copies the new password to the clipboard and reports the
 * server's reply, and failure stores an error message.
 */
private suspend fun submitCloudPasswordReset(
    context: Context,
    cleanUid: String,
    newPassword: MutableState<String>,
    clipboard: ClipboardManager,
    ticket: PasswordRecoveryRequest?,
    onAutoResolveTicket: (PasswordRecoveryRequest, String) -> Unit,
    onResetSuccess: (String) -> Unit,
    isSubmitting: MutableState<Boolean>,
    adminNotes: MutableState<String>,
    errorMessage: MutableState<String>,
) {
    // Both branches below clear isSubmitting, so the busy state ends whatever the result.
    val result = Msg91BackendClient.adminResetUserPassword(context, cleanUid, newPassword.value)
    // Clears the busy flag first so the dialog is usable again even if a later step throws.
    result.onSuccess { body ->
        isSubmitting.value = false
        // Copies the temporary password before the dialog is closed, since closing drops the
        // field's state.
        clipboard.setText(AnnotatedString(newPassword.value))
        // Only a pending request is auto-resolved, using the current admin notes; a null request
        // is skipped.
        if (ticket != null && ticket.status == RecoveryRequestStatus.PENDING.apiValue) {
            // Only a ticket whose raw status equals PENDING's apiValue is auto-resolved. The notes
            // sent are those in the field at that moment.
            onAutoResolveTicket(ticket, adminNotes.value)
        }
        // The server's reply has the clipboard note appended. This callback also closes the
        // dialog, so it is called last.
        onResetSuccess("$body Temporary password copied to clipboard.")
    }
    result.onFailure {
        isSubmitting.value = false
        // Falls back to a fixed text when the exception has no localized message. The dialog stays
        // open to show it.
        errorMessage.value = it.localizedMessage ?: "Failed to reset password."
    }
}

/*
 * Binds one recovery request to the reset callback, so invoking it with no arguments forwards that
 * request.
 */
private class CloudPasswordResetPrompt(
    private val onPromptCloudPasswordReset: (PasswordRecoveryRequest) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    /**
     * Forwards the bound request, so a card's no-argument button opens the cloud reset for that
     * ticket.
     */
    override fun invoke() {
        onPromptCloudPasswordReset(request)
    }
}

/*
 * Binds one recovery request to the manual review callback, so invoking it passes that request
 * with true.
 */
private class ResolveTicketPrompt(
    private val onPromptManualReview: (PasswordRecoveryRequest, Boolean) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    override fun invoke() {
        // Passes true, which opens the resolve variant of the notes dialog.
        onPromptManualReview(request, true)
    }
}

/*
 * Binds one recovery request to the manual review callback, so invoking it passes that request
 * with false.
 */
private class RejectTicketPrompt(
    private val onPromptManualReview: (PasswordRecoveryRequest, Boolean) -> Unit,
    private val request: PasswordRecoveryRequest,
) : Function0<Unit> {
    override fun invoke() {
        // Passes false, which opens the reject variant of the notes dialog.
        onPromptManualReview(request, false)
    }
}

/*
 * Binds one wallet approval request to the review callback, so invoking it passes that request
 * with true.
 */
private class ApproveWalletRequestPrompt(
    private val onPromptReview: (WalletApprovalRequest, Boolean) -> Unit,
    private val request: WalletApprovalRequest,
) : Function0<Unit> {
    override fun invoke() {
        // Passes true, which gives the approve title and label.
        onPromptReview(request, true)
    }
}

/*
 * Binds one wallet approval request to the review callback, so invoking it passes that request
 * with false.
 */
private class RejectWalletRequestPrompt(
    private val onPromptReview: (WalletApprovalRequest, Boolean) -> Unit,
    private val request: WalletApprovalRequest,
) : Function0<Unit> {
    override fun invoke() {
        // Passes false, which gives the reject title and label.
        onPromptReview(request, false)
    }
}
