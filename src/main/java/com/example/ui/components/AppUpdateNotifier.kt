/*
 * Shows an available app update in two forms and can launch the update link. The banner is a
 * compact full-width row: tapping its body and tapping its Update button go to separate callbacks.
 * The dialog shows the installed and latest versions, the release notes and, for mandatory
 * updates, a warning, and it stays open unless dismissal is allowed. Both read the same
 * SystemConfig fields and use built-in text when the version name, title or notes are blank.
 * Neither composable opens a URL itself; callers pass callbacks, and openAppUpdateUrl is a
 * separate helper that picks a URL and starts a view intent.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.data.SystemConfig
import com.example.ui.theme.alertRed
import com.example.ui.theme.alertRedBg
import com.example.ui.theme.darkNavyCard
import com.example.ui.theme.deepSlate
import com.example.ui.theme.jetBrainsMonoFamily
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg

/**
 * App-update notifier helpers: an informational banner ([AppUpdateAvailableBanner])
 * and an update prompt dialog ([AppUpdateLaunchDialog]).
 */

/**
 * Opens [rawUrl] if it is an https URL, otherwise the app's Play Store listing.
 * Returns false if the activity could not be started.
 */
fun openAppUpdateUrl(context: Context, rawUrl: String): Boolean {
    // Trimming first means a URL with stray surrounding whitespace still passes the https check
    // below instead of falling through to the store listing.
    val url = rawUrl.trim()
    // The store listing is built from the running app's own package name, so the fallback always
    // points at this app's page.
    val fallback = "https://play.google.com/store/apps/details?id=${context.packageName}"
    val resolved = if (url.startsWith("https://", ignoreCase = true) && url.length > 10) url else fallback
    // Any failure to start the activity becomes a false return instead of a crash. A typical case
    // is an ActivityNotFoundException when no installed app handles the view intent.
    return try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context, such as the
        // application context, which otherwise throws when starting an activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(resolved)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
        )
        // True only means startActivity returned without throwing, not that the page actually
        // loaded.
        true
    } catch (_: Throwable) {
        // Throwable is caught, not just Exception, so errors are also turned into false.
        false
    }
}

/**
 * Full-width banner. Tapping anywhere on it calls onViewDetails. Its own Update button calls
 * onUpdateNow. isMandatory switches the badge and button from orange to red and changes the
 * headline wording.
 */
@Composable
fun AppUpdateAvailableBanner(
    config: SystemConfig,
    installedVersionName: String,
    isMandatory: Boolean,
    onViewDetails: () -> Unit,
    onUpdateNow: () -> Unit,
) {
    // If the version name is blank, the numeric version code is shown instead. For example, name
    // "" and code 42 give "v42".
    val targetVersion = config.latestVersionName.ifBlank { config.latestVersionCode.toString() }
    // The clickable sits on the outer Surface, so the whole banner, padding included, is the
    // details target.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onViewDetails() }
            .testTag("app_update_banner"),
        color = darkNavyCard,
    ) {
        // SpaceBetween pushes the text group to the start and the Update button to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text group all width left after the button is measured. Long
            // text is therefore ellipsized rather than squeezing the button.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 28dp badge uses the same red or orange as the Update button, so the two
                // always match.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isMandatory) alertRed else truckOrange),
                    contentAlignment = Alignment.Center,
                ) {
                    // Both single-line texts truncate with an ellipsis, so the banner keeps a
                    // fixed two-line height whatever the config strings are.
                    Icon(Icons.Filled.SystemUpdate, "New App Version Launched", Modifier.size(16.dp), tint = pureWhite)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = if (isMandatory) "Required Update: Truckwala v$targetVersion" else "New App Version Launched · v$targetVersion",
                        color = pureWhite,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A non-blank updateTitle replaces the whole second line, including the
                    // installed version. The installed version appears only when the title is
                    // blank.
                    Text(
                        text = config.updateTitle.ifBlank { "Installed v$installedVersionName → Tap for release notes & update" },
                        color = Color(0xFFCBD5E1),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // This Surface has its own clickable, nested inside the banner's. A tap on the button
            // is handled here and reported to onUpdateNow.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onUpdateNow() }
                    .testTag("app_update_banner_cta"),
                shape = RoundedCornerShape(8.dp),
                color = if (isMandatory) alertRed else truckOrange,
            ) {
                // softWrap false and maxLines 1 keep the label on a single line so the button
                // width stays stable.
                Text(
                    text = "Update",
                    color = pureWhite,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Update prompt dialog. It can only be dismissed (back press, outside tap or the
 * "Later" button) when the update is optional or an admin bypass is allowed.
 */
@Composable
fun AppUpdateLaunchDialog(
    config: SystemConfig,
    installedVersionCode: Int,
    installedVersionName: String,
    isMandatory: Boolean,
    allowAdminBypass: Boolean = false,
    onUpdateNow: () -> Unit,
    onDismissLater: () -> Unit,
) {
    // Dismissal rule: an optional update can always be dismissed. A mandatory one can be dismissed
    // only with allowAdminBypass. So only mandatory-without-bypass locks the dialog.
    val canDismiss = !isMandatory || allowAdminBypass
    // Same fallback as the banner: the version code stands in for a blank version name.
    val targetVersionName = config.latestVersionName.ifBlank { config.latestVersionCode.toString() }
    // A non-blank updateTitle overrides the default headline, which is built from the target
    // version.
    val headline = config.updateTitle.ifBlank { "Truckwala v$targetVersionName is Now Live!" }
    // Blank release notes are replaced by a fixed generic description.
    val notes = config.updateReleaseNotes.ifBlank {
        "A new version of Truckwala is available with improved dispatch reliability, faster live GPS tracking, and security enhancements."
    }

    // canDismiss gates dismissal twice. DialogProperties stops back and outside-tap from
    // requesting dismissal, and the onDismissRequest guard ignores any request that still arrives.
    // Together they keep a locked dialog open.
    AlertDialog(
        onDismissRequest = { if (canDismiss) onDismissLater() },
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss,
        ),
        modifier = Modifier.testTag("app_update_dialog"),
        icon = {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isMandatory) alertRedBg else truckPeachContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon colour and its tinted background both follow isMandatory: red shades
                // for mandatory, orange and peach otherwise.
                Icon(Icons.Default.NewReleases, "New App Version", Modifier.size(28.dp), tint = if (isMandatory) alertRed else truckOrange)
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The pill's label and both of its colours switch together on isMandatory: red
                // tones for mandatory, green tones otherwise.
                StatusPill(
                    if (isMandatory) "MANDATORY UPDATE" else "NEW VERSION LAUNCHED",
                    if (isMandatory) alertRedBg else verifiedGreenBg,
                    if (isMandatory) alertRed else verifiedGreen,
                )
                Spacer(Modifier.height(8.dp))
                // The headline is ExtraBold titleMedium in deepSlate, the same colour as the
                // release notes.
                Text(headline, color = deepSlate, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold))
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Installed -> latest version on one line.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = softBlueTint,
                    border = BorderStroke(1.dp, slateBorder),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text("INSTALLED", style = MaterialTheme.typography.labelSmall, color = slateMuted)
                            // Shows both the name and the code, for example "v2.3 (23)".
                            Text(
                                text = "v$installedVersionName ($installedVersionCode)",
                                color = slateBody,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = jetBrainsMonoFamily,
                            )
                        }
                        // The arrow sits between the two columns; SpaceBetween spreads the three
                        // items across the row.
                        Text("→", style = MaterialTheme.typography.titleMedium, color = truckOrange)
                        // End alignment keeps the latest-release column flush with the right edge,
                        // mirroring the installed column on the left.
                        Column(horizontalAlignment = Alignment.End) {
                            Text("LATEST RELEASE", style = MaterialTheme.typography.labelSmall, color = slateMuted)
                            // The code in parentheses is always latestVersionCode. When the name
                            // is blank, the code appears twice, for example "v42 (42)".
                            Text(
                                text = "v$targetVersionName (${config.latestVersionCode})",
                                color = verifiedGreen,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = jetBrainsMonoFamily,
                            )
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The notes are not limited to a set number of lines, so long release notes
                    // make the dialog taller.
                    Text("WHAT'S NEW", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), color = slateMuted)
                    Text(notes, color = deepSlate, style = MaterialTheme.typography.bodyMedium)
                }

                // The warning strip appears only for mandatory updates. It shows even with admin
                // bypass, while the Later button is relabelled.
                if (isMandatory) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = alertRedBg,
                    ) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The content description is null because the text beside it already
                            // carries the message.
                            Icon(Icons.Default.Warning, null, modifier = Modifier.size(14.dp), tint = alertRed)
                            // maxLines 1 with softWrap false keeps the warning on one line; on
                            // narrow widths the overflow is clipped, not wrapped.
                            Text(
                                text = "Mandatory update — please update to continue.",
                                color = alertRed,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdateNow,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isMandatory) alertRed else truckOrange),
                modifier = Modifier
                    .height(48.dp)
                    .testTag("app_update_now_button"),
            ) {
                // The confirm button is always shown and always calls onUpdateNow. It never closes
                // the dialog itself; hiding the dialog is left to the caller.
                Text("Update", fontWeight = FontWeight.ExtraBold, maxLines = 1)
            }
        },
        dismissButton = {
            if (canDismiss) {
                // With canDismiss false, no dismiss button is composed, so Update is the only
                // action offered.
                TextButton(
                    onClick = onDismissLater,
                    modifier = Modifier
                        .height(48.dp)
                        .testTag("app_update_later_button"),
                ) {
                    // The label reads "Admin Bypass" in deepSlate only when the update is
                    // mandatory and bypass is allowed. Otherwise it reads "Later" in the muted
                    // colour. Both call onDismissLater.
                    Text(if (isMandatory && allowAdminBypass) "Admin Bypass" else "Later", color = if (isMandatory && allowAdminBypass) deepSlate else slateMuted, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        containerColor = pureWhite,
    )
}
