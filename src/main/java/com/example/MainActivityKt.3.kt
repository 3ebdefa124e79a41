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
package com.example

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.AppAnalysisSnapshot
import com.example.data.AuditLogEntry
import com.example.data.CarrierBid
import com.example.data.DataIntegrityDiagnostics
import com.example.data.DuplicacyDiagnosticReport
import com.example.data.EmailNotificationLog
import com.example.data.FleetDriver
import com.example.data.FleetVehicle
import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.data.LiveVehicleTelemetry
import com.example.data.ManagedDirectoryUser
import com.example.data.MarketplaceLoad
import com.example.data.PasswordRecoveryRequest
import com.example.data.PlatformFeeLedgerEntry
import com.example.data.PortalRole
import com.example.data.ReportUserScope
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.UserProfile
import com.example.data.WalletApprovalRequest
import com.example.data.WalletTransaction
import com.example.data.WhatsAppAlertLogEntry
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.UiState
import com.example.ui.components.TruckwalaNavRail
import com.example.ui.i18n.AppLanguage
import com.example.ui.screens.AdminControlScreen
import com.example.ui.screens.AppAnalysisScreen
import com.example.ui.screens.BidsQuotesScreen
import com.example.ui.screens.BookTruckScreen
import com.example.ui.screens.EmailNotificationsScreen
import com.example.ui.screens.FleetManagementScreen
import com.example.ui.screens.KycVerificationScreen
import com.example.ui.screens.LiveTrackScreen
import com.example.ui.screens.LoadBoardScreen
import com.example.ui.screens.ReportsExportScreen
import com.example.ui.screens.TaxInvoiceScreen
import com.example.ui.screens.TripPodScreen
import com.example.ui.screens.WalletUpiScreen
import com.example.ui.screens.WhatsAppAlertsScreen
import com.example.ui.theme.truckOrange

// This part shows the inner content of the authenticated shell: the navigation rail,
// the loading state and the screen chosen by the current sub-screen or tab.
@Composable
internal fun TruckwalaAuthenticatedShellContent(
    viewModel: TruckwalaViewModel,
    isExpanded: Boolean,
    openBidsCount: Int,
    allowedTabs: State<List<MainTab>>,
    selectedTab: State<MainTab>,
    activeTrip: TripRecord,
    trips: List<TripRecord>,
    bids: List<CarrierBid>,
    loads: List<MarketplaceLoad>,
    returnTrucks: List<TripRecord>,
    directory: List<ManagedDirectoryUser>,
    auditLogs: List<AuditLogEntry>,
    activeLanguage: AppLanguage,
    fleetVehicles: List<FleetVehicle>,
    fleetDrivers: List<FleetDriver>,
    walletTransactions: List<WalletTransaction>,
    platformFeeLedger: List<PlatformFeeLedgerEntry>,
    userWalletRequests: List<WalletApprovalRequest>,
    ownKyc: KycVerificationRecord?,
    currentKycStatus: KycStatus?,
    whatsappAlerts: List<WhatsAppAlertLogEntry>,
    emailNotifications: List<EmailNotificationLog>,
    fallbackEmail: String,
    currentUserId: String,
    marketplaceBookings: List<MarketplaceLoad>,
    innerPadding: PaddingValues,
    context: Context,
    isAdmin: State<Boolean>,
    effectiveRole: State<PortalRole>,
    systemConfig: State<SystemConfig>,
    showPayoutSheet: State<Boolean>,
    isSubmittingKyc: State<Boolean>,
    isSavingWhatsApp: State<Boolean>,
    isSavingEmailPrefs: State<Boolean>,
    reportInitialScope: State<ReportUserScope>,
    previewRole: State<PortalRole?>,
    tripsState: State<UiState<List<TripRecord>>>,
    bidsState: State<UiState<List<CarrierBid>>>,
    loadsState: State<UiState<List<MarketplaceLoad>>>,
    directoryState: State<UiState<List<ManagedDirectoryUser>>>,
    auditLogsState: State<UiState<List<AuditLogEntry>>>,
    subScreen: State<SubScreen>,
    activeTrackTrip: State<TripRecord?>,
    liveTelemetry: State<LiveVehicleTelemetry?>,
    trackableTrips: State<List<TripRecord>>,
    isBroadcastingGps: State<Boolean>,
    isPingingGps: State<Boolean>,
    gpsStatusMessage: State<String>,
    gpsBreadcrumbs: State<List<Pair<Double, Double>>>,
    isProcessingWalletTx: State<Boolean>,
    isSubmittingBooking: State<Boolean>,
    submittingLoadId: State<String?>,
    adminKycQueueState: State<UiState<List<KycVerificationRecord>>>,
    adminWalletRequestsState: State<UiState<List<WalletApprovalRequest>>>,
    adminRecoveryRequestsState: State<UiState<List<PasswordRecoveryRequest>>>,
    isProcessingRecoveryAction: State<Boolean>,
    platformFeeLedgerState: State<UiState<List<PlatformFeeLedgerEntry>>>,
    inspectedUserTripsState: State<UiState<List<TripRecord>>>,
    marketplaceLoadsState: State<UiState<List<MarketplaceLoad>>>,
    previewMaintenanceScreen: MutableState<Boolean>,
    diagnosticReport: State<DuplicacyDiagnosticReport?>,
    isRunningDiagnostic: State<Boolean>,
    localProfile: UserProfile?,
    currentDisplayName: String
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
                onTabSelected = { viewModel.selectTab(it) }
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
                        trip = activeTrip,
                        systemConfig = systemConfig.value,
                        showPayoutSheet = showPayoutSheet.value,
                        onDismissPayout = { viewModel.setShowPayoutSheet(false) },
                        onSubmitPod = viewModel::submitProofOfDelivery,
                        onShowTaxInvoice = { viewModel.openSubScreen(SubScreen.TAX_INVOICE) },
                        onShowWalletLedger = {
                            viewModel.setShowPayoutSheet(false)
                            viewModel.openWalletScreen()
                        },
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onSelectTab = viewModel::selectTab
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
                        onBackToTabs = { viewModel.closeSubScreen() },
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
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onOpenAdminPanel = { viewModel.closeSubScreen(); viewModel.selectTab(MainTab.ADMIN) },
                        onOpenTaxInvoice = viewModel::openTaxInvoiceFor
                    )
                } else if (subScreen.value == SubScreen.FLEET_MANAGEMENT) {
                    // This is the same fleet screen as the FLEET tab, but here it is given isAdmin
                    // = true and a back action. The tab version passes false and no back callback.
                    // Vehicle and driver removals pass only the id to the view model.
                    FleetManagementScreen(
                        fleetVehicles = fleetVehicles,
                        fleetDrivers = fleetDrivers,
                        isAdmin = true,
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onAddVehicle = viewModel::addFleetVehicle,
                        onUpdateVehicle = viewModel::updateFleetVehicle,
                        onRemoveVehicle = { viewModel.removeFleetVehicle(it.id) },
                        onAddDriver = viewModel::addFleetDriver,
                        onUpdateDriver = viewModel::updateFleetDriver,
                        onRemoveDriver = { viewModel.removeFleetDriver(it.id) },
                        onAssignDriverToVehicle = { driverId, vehicleId -> viewModel.assignDriverToVehicle(driverId, vehicleId) }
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
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onOpenKyc = { viewModel.openKycScreen() },
                        onRechargeWallet = { amount, payerVpa, appName, ref ->
                            viewModel.rechargeWalletViaUpi(amount, payerVpa, appName, ref)
                        },
                        onWithdrawWallet = { amount, beneficiaryVpa ->
                            viewModel.withdrawWalletViaUpi(amount, beneficiaryVpa)
                        },
                        onApproveWallet = viewModel::approveWalletTransaction,
                        onRejectWallet = viewModel::rejectWalletTransaction
                    )
                } else if (subScreen.value == SubScreen.KYC_VERIFICATION) {
                    // The seventeen KYC form fields are forwarded to submitKycVerification in the
                    // same positional order. Reordering either the lambda parameters or the call
                    // arguments would silently pass values into the wrong fields. Back closes the
                    // sub-screen and also selects the ADMIN tab, for admins and non-admins alike.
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
                        onBackToTabs = { viewModel.closeSubScreen(); viewModel.selectTab(MainTab.ADMIN) },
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
                        trip = activeTrackTrip.value ?: activeTrip,
                        telemetry = liveTelemetry.value,
                        kycStatusRecord = ownKyc,
                        systemConfig = systemConfig.value,
                        alertLogs = whatsappAlerts,
                        isSaving = isSavingWhatsApp.value,
                        onSaveSettings = { enabled, phone, types ->
                            viewModel.saveWhatsAppSettings(enabled, phone, types)
                        },
                        onSendTestAlert = { phone, type, code, preview, attach, channel ->
                            viewModel.recordWhatsAppAlertDispatch(phone, type, code, preview, attach, channel)
                        },
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onOpenSubScreen = viewModel::openSubScreen
                    )
                } else if (subScreen.value == SubScreen.EMAIL_NOTIFICATIONS) {
                    // Saving preferences and the four simulate actions each map to their own
                    // view-model method. The masked fallback email is passed so the screen has an
                    // address to show when the profile has none.
                    EmailNotificationsScreen(
                        profile = localProfile,
                        fallbackMaskedEmail = fallbackEmail,
                        emailLogs = emailNotifications,
                        isSaving = isSavingEmailPrefs.value,
                        onSaveSettings = { enabled, email, types ->
                            viewModel.saveEmailNotificationSettings(enabled, email, types)
                        },
                        onBackToTabs = { viewModel.closeSubScreen() },
                        onSimulateProShipmentAlert = { eventType -> viewModel.recordSimulatedProShipmentEmailAlert(eventType) },
                        onSimulateBidMatchAlert = { viewModel.recordSimulatedBidMatchEmailAlert() },
                        onSimulateRiseAlert = { viewModel.recordSimulatedEmailRiseAlert() },
                        onSimulateVolAlert = { viewModel.recordSimulatedEmailVolAlert() }
                    )
                } else if (subScreen.value == SubScreen.APP_ANALYSIS) {
                    // The analysis sub-screen is for admins only. A non-admin who reaches it sees
                    // nothing here for one frame, and then the effect closes the sub-screen.
                    if (!isAdmin.value) {
                        // The Unit key makes the close run once when this branch first enters
                        // composition, rather than on every recomposition.
                        LaunchedEffect(Unit) { viewModel.closeSubScreen() }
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
                                displayName = localProfile?.displayName?.takeIf { it.isNotBlank() } ?: currentDisplayName,
                                email = localProfile?.email?.takeIf { it.isNotBlank() } ?: fallbackEmail,
                                role = effectiveRole.value,
                                isAdmin = isAdmin.value,
                                language = activeLanguage,
                                systemConfig = systemConfig.value,
                                totalTrips = dedupedTrips.size,
                                inTransitTrips = dedupedTrips.count { it.status == "IN_TRANSIT" },
                                deliveredTrips = dedupedTrips.count { it.status == "DELIVERED" },
                                openBids = bids.size,
                                openLoads = loads.size,
                                returnTruckPosts = returnTrucks.size,
                                fleetVehicles = fleetVehicles.size,
                                fleetDrivers = fleetDrivers.size,
                                platformUsers = directory.size,
                                auditLogEntries = auditLogs.size,
                                walletBalanceRupees = localProfile?.walletBalance ?: 48250L,
                                fastagBalanceRupees = localProfile?.fastagBalance ?: 4200L,
                                walletTransactionCount = walletTransactions.size,
                                platformLedgerEntries = platformFeeLedger.size,
                                platformLedgerFeesRupees = platformFeeLedger.sumOf { it.totalPlatformFee },
                                whatsAppAlertLogs = whatsappAlerts.size,
                                kycStatus = kycStatus,
                                kycRiskScore = ownKyc?.riskScore ?: 0
                            )
                        }
                        // The screen only reads the prepared snapshot and does no counting of its
                        // own. Its tab shortcut calls selectTab directly, while back closes the
                        // sub-screen.
                        AppAnalysisScreen(
                            snapshot = analysisSnapshot,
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
                            onSelectTrip = viewModel::selectActiveTrackTrip,
                            onPlaceBid = viewModel::placeCarrierBid,
                            onAcceptBid = { bid ->
                                val targetTrip = trips.find { it.tripCode == bid.tripCode } ?: activeTrip
                                viewModel.acceptCarrierBid(bid, targetTrip)
                            },
                            onRejectBid = viewModel::rejectCarrierBid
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
                                onAnchorSwitch = { viewModel.selectActiveTrackTrip(it) },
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
                        // fleet-truck pitches go to separate view-model methods.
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
                            onWithdrawWallet = { amount, beneficiaryVpa ->
                                viewModel.withdrawWalletViaUpi(amount, beneficiaryVpa)
                            },
                            onPitchLoad = { viewModel.pitchLoadBid(it) },
                            onPostReturnTruck = viewModel::postFleetTruckForReturnLoad,
                            onPitchFleetTruck = viewModel::pitchFleetTruck,
                            onCancelFleetPitch = viewModel::cancelFleetTruckPitch
                        )

                        // This is the tab form of the fleet screen, with isAdmin = false and no
                        // back action because it is a top-level tab. The add, update, remove and
                        // assign wiring is otherwise identical to the sub-screen form.
                        MainTab.FLEET -> FleetManagementScreen(
                            fleetVehicles = fleetVehicles,
                            fleetDrivers = fleetDrivers,
                            isAdmin = false,
                            onAddVehicle = viewModel::addFleetVehicle,
                            onUpdateVehicle = viewModel::updateFleetVehicle,
                            onRemoveVehicle = { viewModel.removeFleetVehicle(it.id) },
                            onAddDriver = viewModel::addFleetDriver,
                            onUpdateDriver = viewModel::updateFleetDriver,
                            onRemoveDriver = { viewModel.removeFleetDriver(it.id) },
                            onAssignDriverToVehicle = { driverId, vehicleId -> viewModel.assignDriverToVehicle(driverId, vehicleId) }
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
                                    onRefreshAdminData = viewModel::refreshAdminData,
                                    onUpdateSystemConfig = viewModel::updateSystemConfig,
                                    onOnboardUser = viewModel::onboardUser,
                                    onUpdateUserStatus = viewModel::updateUserStatus,
                                    onAdminUpdateUserProfileDetails = viewModel::adminUpdateUserProfileDetails,
                                    onAdminResetUserPassword = viewModel::adminResetUserPassword,
                                    onDeleteUser = viewModel::deleteUser,
                                    onReviewKyc = viewModel::reviewKyc,
                                    onAdminCreditWallet = viewModel::adminCreditWallet,
                                    onReviewWalletRequest = viewModel::reviewWalletRequest,
                                    onApproveRecovery = viewModel::approvePasswordReset,
                                    onRejectRecovery = viewModel::rejectPasswordReset,
                                    onInspectUser = viewModel::inspectUserTrips,
                                    onClearInspectedUser = viewModel::clearInspectedUser,
                                    onDeleteLoad = viewModel::deleteLoad,
                                    onPreviewMaintenanceScreen = { previewMaintenanceScreen.value = true },
                                    onOpenExport = { scope -> viewModel.openReportsScreen(scope) },
                                    onOpenAppAnalysis = viewModel::openAppAnalysis,
                                    diagnosticReport = diagnosticReport.value,
                                    isRunningDiagnostic = isRunningDiagnostic.value,
                                    onRunDiagnostic = viewModel::runGlobalDiagnosticsScanner
                                )
                            }
                        }
                    }
                }
            }

        }
    }
}
