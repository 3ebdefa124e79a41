/*
 * Builds the signed-in screen frame: a column holding the top bar and a stack of conditional
 * banners, plus a bottom navigation bar. Both functions take Compose State holders and unwrap them
 * with property delegates, so the reads happen here. Taps either call TruckwalaViewModel methods
 * or set MutableState flags owned by the caller, which then decides which sheets and dialogs to
 * show. The banners always appear in a fixed order: maintenance, role preview, update,
 * announcement, then the KYC warning.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.data.KycStatus
import com.example.data.PortalRole
import com.example.data.SystemConfig
import com.example.data.TripRecord
import com.example.data.UserProfile
import com.example.ui.MainTab
import com.example.ui.SubScreen
import com.example.ui.TruckwalaViewModel
import com.example.ui.components.AdminMaintenanceActiveBanner
import com.example.ui.components.AppUpdateAvailableBanner
import com.example.ui.components.GlobalAnnouncementBanner
import com.example.ui.components.KycFraudSafetyBanner
import com.example.ui.components.RolePreviewBanner
import com.example.ui.components.TruckwalaBottomBar
import com.example.ui.components.TruckwalaTopBar
import com.example.ui.components.openAppUpdateUrl

// Top area of the authenticated shell: the top bar followed by the status banners.
@Composable
private fun truckwalaAuthenticatedShellContent(
    topSubtitle: String,
    photoUrl: String,
    profile: UserProfile?,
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
    previewRole: State<PortalRole?>,
    manualShowUpdateDialog: MutableState<Boolean>,
    subScreen: State<SubScreen>,
    effectiveRole: State<PortalRole>,
) {
    // Reading through delegates means a change to any of these holders recomposes this function.
    val systemConfigValue by systemConfig
    val isAdminValue by isAdmin
    // These var delegates write back to the caller's MutableState, so tapping the bell sets
    // showNotificationsSheet.value to true.
    var showNotificationsSheetValue by showNotificationsSheet
    var showAccountSheetValue by showAccountSheet
    var previewMaintenanceScreenValue by previewMaintenanceScreen
    val previewRoleValue by previewRole
    var manualShowUpdateDialogValue by manualShowUpdateDialog
    val subScreenValue by subScreen
    val effectiveRoleValue by effectiveRole
    Column {
        // The name falls back when the profile is null or its name is blank. The notification dot
        // shows if there is an update or at least one unread email, so zero unread and no update
        // means no dot.
        TruckwalaTopBar(
            subtitle = topSubtitle,
            photoUrl = photoUrl,
            displayName = profile?.displayName?.takeIf { it.isNotBlank() } ?: fallbackDisplayName,
            isAdmin = isAdminValue,
            hasNotifications = hasNewAppUpdate || unreadEmailCount > 0,
            onOpenLanguage = onOpenLanguagePicker,
            onOpenReports = { viewModel.openReportsScreen() },
            onOpenAdmin = { viewModel.selectTab(MainTab.ADMIN) },
            onOpenNotifications = { showNotificationsSheetValue = true },
            onOpenAccount = { showAccountSheetValue = true },
        )
        // Only admins see this banner, and only while maintenance mode is on. Disable turns
        // maintenance off through the view model. Preview only raises the caller's flag.
        if (isAdminValue && systemConfigValue.maintenanceMode) {
            AdminMaintenanceActiveBanner(
                config = systemConfigValue,
                onPreview = { previewMaintenanceScreenValue = true },
                onDisable = { viewModel.adminSetMaintenanceMode(false) },
            )
        }
        // The null check here is what lets the !! below hold in this pass. Clearing sets the
        // preview role to null, which hides this banner on the next recomposition.
        if (isAdminValue && previewRoleValue != null) {
            RolePreviewBanner(
                role = previewRoleValue!!,
                onClear = { viewModel.setPreviewRole(null) },
            )
        }
        if (hasNewAppUpdate) {
            val updateBannerConfig = systemConfigValue
            // The changelog action only raises the caller's dialog flag. If openAppUpdateUrl
            // returns false, a toast is shown instead.
            AppUpdateAvailableBanner(
                config = updateBannerConfig,
                installedVersion = installedVersionName,
                mandatory = isMandatoryUpdate,
                onViewChangelog = { manualShowUpdateDialogValue = true },
                onOpenDownload = {
                    val opened = openAppUpdateUrl(context, systemConfigValue.updateDownloadUrl)
                    if (!opened) viewModel.showToast("Unable to open update link on this device.")
                },
            )
        }
        // Empty or whitespace-only announcement text hides this banner.
        if (systemConfigValue.announcementBanner.isNotBlank()) {
            GlobalAnnouncementBanner(message = systemConfigValue.announcementBanner)
        }
        // The warning is skipped for admins, for verified users, and while the KYC screen is
        // already open, so it never points to the screen the user is on.
        if (!isAdminValue &&
            currentKycStatus != KycStatus.VERIFIED &&
            subScreenValue != SubScreen.KYC_VERIFICATION
        ) {
            val fraudRole = effectiveRoleValue
            KycFraudSafetyBanner(
                role = fraudRole,
                kycStatus = currentKycStatus,
                onStartKyc = viewModel::openKycVerification,
            )
        }
    }
}

// Bottom navigation, shown only when the layout is not expanded.
@Composable
private fun truckwalaAuthenticatedShellBottomBar(
    isExpanded: Boolean,
    openBidsCount: Int,
    trips: List<TripRecord>,
    viewModel: TruckwalaViewModel,
    allowedTabs: State<List<MainTab>>,
    selectedTab: State<MainTab>,
) {
    val allowedTabsValue by allowedTabs
    val selectedTabValue by selectedTab
    // On expanded layouts nothing is drawn here. The in-transit marker needs a trip whose status
    // exactly equals "IN_TRANSIT", and an empty trip list gives false.
    if (!isExpanded) {
        TruckwalaBottomBar(
            allowedTabs = allowedTabsValue,
            selectedTab = selectedTabValue,
            openBidsCount = openBidsCount,
            hasActiveIntransit = trips.any { it.status == "IN_TRANSIT" },
            onSelectTab = { viewModel.selectTab(it) },
        )
    }
}
