/*
 * Draws two maintenance-mode views from a shared SystemConfig: a full-screen gate that replaces
 * the app for a signed-in user, and a slim red strip for an admin who bypasses that gate. The gate
 * reads the config's title, message and ETA, uses built-in text where those are blank, and shows
 * the user's name and email above one bottom action. Setting isAdminPreview turns the same gate
 * into a preview: a ribbon appears, both a back press and the bottom button call onExitPreview,
 * and sign-out is not offered. The strip passes its preview and disable taps to the caller through
 * callbacks, so the caller decides when the preview is shown and how maintenance is switched off.
 * Neither composable keeps state of its own except the gate's scroll position.
 */
package com.example.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SystemConfig
import com.example.ui.theme.AlertRed
import com.example.ui.theme.AppCanvasBg
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedAmberBg
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import com.example.ui.theme.darkNavyCard

/**
 * Full-screen gate built only from its arguments, so it recomposes whenever the caller passes a
 * new SystemConfig, name or email. isAdminPreview defaults to false, so a caller that passes only
 * config, displayName, email and onSignOut gets the normal gate with the sign-out button.
 * onExitPreview defaults to a no-op and is used only in preview mode, where it is wired to both
 * the back handler and the bottom button. onSignOut is used only in the non-preview branch.
 */
@Composable
fun MaintenanceModeScreen(
    config: SystemConfig,
    displayName: String,
    email: String,
    isAdminPreview: Boolean = false,
    onExitPreview: () -> Unit = {},
    onSignOut: () -> Unit,
) {
    // ifBlank treats empty and whitespace-only values the same way, so a title of "   " still gets
    // the built-in heading. A non-blank title is shown exactly as stored, with its surrounding
    // spaces kept.
    val title = config.maintenanceTitle.ifBlank { "Scheduled Platform Maintenance" }
    // Same fallback rule as the title: the built-in paragraph is used only when the configured
    // message is empty or all whitespace.
    val message = config.maintenanceMessage.ifBlank {
        "Truckwala is currently undergoing scheduled system upgrades to keep freight bookings, live GPS tracking, and wallet settlements fast and secure. Your active loads and wallet balances remain completely safe."
    }
    // The ETA is trimmed once here, and every later use reads this trimmed copy. For example, "
    // 18:00  " is shown as "18:00", and "   " becomes empty, which hides the ETA panel further
    // down.
    val eta = config.maintenanceEta.trim()

    // The back handler is registered only while previewing, so a back press returns the admin
    // through onExitPreview. In the normal gate this composable intercepts nothing, and back
    // presses go to whatever handler is outside it.
    if (isAdminPreview) {
        BackHandler(onBack = onExitPreview)
    }

    // The background is applied before the system-bar paddings, so the gradient also fills the
    // area behind the status and navigation bars, while the content below is inset away from them.
    // The test tag sits on this root so UI tests can find the gate whichever branch is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        DeepSlate,
                        darkNavyCard,
                        AppCanvasBg
                    ),
                    startY = 0f,
                    endY = 900f
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("maintenance_mode_screen"),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll lets the card be scrolled instead of cut off when it is taller than the
        // space left between the bars, for example on a short screen, with large font scaling, or
        // when the ribbon and ETA panel are both present. The 20dp padding sits inside the scroll,
        // so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The ribbon exists only in preview mode. Because it is the first child of the column,
            // it always sits above the logo.
            if (isAdminPreview) {
                // Admin Preview Header Ribbon
                Surface(
                    color = TruckOrange,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 520.dp)
                        .padding(bottom = 14.dp)
                ) {
                    // SpaceBetween pushes the label group to the start and the white tag to the
                    // end, with any spare width left between them.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Groups the shield icon and the label so they stay together on the left
                        // side of the ribbon.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // contentDescription is null because the text beside it already says
                            // the same thing, so a screen reader does not announce the icon
                            // separately.
                            Icon(
                                Icons.Filled.Shield,
                                contentDescription = null,
                                tint = PureWhite,
                                modifier = Modifier.size(18.dp)
                            )
                            // An 8dp gap between icon and text, the same spacing used for every
                            // icon-text pair in this file.
                            Spacer(Modifier.width(8.dp))
                            // labelMedium is copied with a heavier weight and 0.8sp letter
                            // spacing. Only those two attributes change, and size and line height
                            // still come from the theme.
                            Text(
                                text = "ADMIN PREVIEW MODE ACTIVE",
                                color = PureWhite,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.8.sp
                                )
                            )
                        }
                        
                        // The tag only shows a label and has no click handler. Leaving preview
                        // goes through the BackHandler above or the button at the bottom of the
                        // card.
                        Surface(
                            color = PureWhite,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // The 8dp by 4dp padding is inside the white Surface, so it widens the
                            // white area around the text rather than adding space outside it.
                            Text(
                                text = "RETURN TO DASHBOARD",
                                color = TruckOrange,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold
                                ),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }

            // Truckwala Logo Block
            Row(
                modifier = Modifier.padding(bottom = 18.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip comes before background, so the orange fill is drawn inside the 12dp
                // rounded corners of the 40dp square.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(TruckOrange),
                    contentAlignment = Alignment.Center
                ) {
                    // This icon is the only logo element with a contentDescription, so a screen
                    // reader announces it once for the whole block.
                    Icon(
                        imageVector = Icons.Filled.LocalShipping,
                        contentDescription = "Truckwala",
                        modifier = Modifier.size(22.dp),
                        tint = PureWhite
                    )
                }
                // A 10dp gap separates the square mark from the two-line wordmark.
                Spacer(Modifier.width(10.dp))
                // Start alignment keeps both wordmark lines flush left with each other, even
                // though the row around them is centered.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Main wordmark line, drawn in titleMedium with extra weight and 1.2sp letter
                    // spacing.
                    Text(
                        text = "TRUCKWALA",
                        color = PureWhite,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.2.sp
                        )
                    )
                    // Subtitle at 72% white alpha, so it reads as secondary to the line above.
                    Text(
                        text = "FREIGHT & FLEET PLATFORM",
                        color = PureWhite.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp
                        )
                    )
                }
            }

            // Main maintenance card
            Surface(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = PureWhite,
                border = BorderStroke(1.dp, SlateBorder),
                shadowElevation = 8.dp
            ) {
                // spacedBy puts 14dp between each pair of children that are actually emitted. When
                // the ETA panel is skipped, no empty gap is left in its place.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Build Icon Badge
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(TruckPeachContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        // A 34dp icon inside a 72dp circle leaves 19dp of tinted margin on each
                        // side.
                        Icon(
                            imageVector = Icons.Filled.Build,
                            contentDescription = "Platform under maintenance",
                            modifier = Modifier.size(34.dp),
                            tint = TruckOrange
                        )
                    }

                    // Live status badge
                    StatusPill(
                        text = "MAINTENANCE MODE ACTIVE",
                        containerColor = VerifiedAmberBg,
                        contentColor = VerifiedAmberText
                    )

                    // Headline
                    Text(
                        text = title,
                        color = DeepSlate,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.ExtraBold
                        )
                    )

                    // Instructional Description
                    Text(
                        text = message,
                        color = SlateBody,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // Expected ETA
                    if (eta.isNotBlank()) {
                        // This panel is composed only when the trimmed ETA has visible text. The
                        // whole block disappears instead of showing an empty slot.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = SoftBlueTint,
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, SlateBorder)
                        ) {
                            // The row sizes to its content and does not fill the full width, so
                            // the icon and text stay grouped.
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // The icon has its own description, and the text next to it has a
                                // different label, so both are announced.
                                Icon(
                                    imageVector = Icons.Filled.Schedule,
                                    contentDescription = "Estimated restoration time",
                                    tint = TruckOrange,
                                    modifier = Modifier.size(18.dp)
                                )
                                // An 8dp gap separates the clock icon from the text column.
                                Spacer(Modifier.width(8.dp))
                                // Stacks the fixed caption above the ETA value, both flush left.
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // A fixed caption at 10sp, muted so the value below stands
                                    // out.
                                    Text(
                                        text = "EXPECTED BACK ONLINE",
                                        color = SlateMuted,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontSize = 10.sp
                                        )
                                    )
                                    // The ETA is free text and is shown as given, without parsing.
                                    // Any wording the config holds, such as a clock time or a
                                    // phrase, is displayed word for word.
                                    Text(
                                        text = eta,
                                        color = DeepSlate,
                                        style = MaterialTheme.typography.titleSmall.copy(
                                            fontWeight = FontWeight.Bold
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // Status indicator list
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = VerifiedGreenBg,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // Top alignment keeps the icon level with the first line of the wrapped
                        // text beneath the heading, instead of centered against the whole block.
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // size comes before padding, so the 2dp top padding is taken from
                            // inside the 18dp box. The icon is drawn 16dp tall and shifted 2dp
                            // down to line up with the caption.
                            Icon(
                                imageVector = Icons.Filled.Shield,
                                contentDescription = null,
                                tint = VerifiedGreen,
                                modifier = Modifier.size(18.dp).padding(top = 2.dp)
                            )
                            // An 8dp gap separates the shield from the text.
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) gives the column only the width left after the icon and
                            // spacer, so the long sentence wraps within the card instead of being
                            // measured at its full length.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Green heading that matches the icon tint, in bold labelSmall
                                // with slight letter spacing.
                                Text(
                                    text = "BACKGROUND DATA & NOTIFICATIONS",
                                    color = VerifiedGreen,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.ExtraBold,
                                        letterSpacing = 0.3.sp
                                    )
                                )
                                // Only 2dp here, because this column is not inside the parent's
                                // spacedBy spacing.
                                Spacer(Modifier.height(2.dp))
                                // The body text has no maxLines, so it wraps over as many lines as
                                // the width needs.
                                Text(
                                    text = "Your active shipments, GPS tracking status, and transaction handles are fully active in the background. We'll notify you on your screen instantly once platform services resume.",
                                    color = SlateBody,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // The divider is drawn at 70% alpha of the border color, so it looks lighter
                    // than the card outline that uses the same color.
                    HorizontalDivider(color = SlateBorder.copy(alpha = 0.7f))

                    // Bottom User and Action area
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // A blank displayName falls back to a generic label. maxLines with
                        // Ellipsis keeps a long name on one line, ending it with "…" instead of
                        // wrapping.
                        Text(
                            text = "Signed in as ${displayName.ifBlank { "Truckwala Partner" }}",
                            color = DeepSlate,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The email line is dropped entirely when blank, so the name stands alone
                        // instead of sitting above an empty row.
                        if (email.isNotBlank()) {
                            // Same one-line truncation as the name, in smaller muted text.
                            Text(
                                text = email,
                                color = SlateMuted,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    // Conditional button depending on preview mode
                    if (isAdminPreview) {
                        // Calls onExitPreview, the same callback as the back handler, so both ways
                        // out of preview lead to the same place.
                        Button(
                            onClick = onExitPreview,
                            colors = ButtonDefaults.buttonColors(containerColor = DeepSlate),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("maintenance_exit_preview_button")
                        ) {
                            // A decorative shield that repeats the ribbon icon, so it has no
                            // description.
                            Icon(
                                imageVector = Icons.Filled.Shield,
                                contentDescription = null,
                                tint = PureWhite,
                                modifier = Modifier.size(18.dp)
                            )
                            // An 8dp gap separates the button icon from its label.
                            Spacer(Modifier.width(8.dp))
                            // The text color is set here directly, separately from the button's
                            // content color.
                            Text(
                                text = "RETURN TO ADMIN DASHBOARD",
                                color = PureWhite,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // Shown only outside preview, so an admin previewing the gate never
                        // reaches onSignOut from this screen.
                        OutlinedButton(
                            onClick = onSignOut,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("maintenance_sign_out_button"),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, SlateBorder)
                        ) {
                            // A decorative lock icon in the muted color, so it adds no
                            // screen-reader text.
                            Icon(
                                imageVector = Icons.Filled.Lock,
                                contentDescription = null,
                                tint = SlateMuted,
                                modifier = Modifier.size(18.dp)
                            )
                            // An 8dp gap separates the lock icon from its label.
                            Spacer(Modifier.width(8.dp))
                            // The label color is set here, because the outlined button's default
                            // content color would otherwise apply.
                            Text(
                                text = "SIGN OUT OF SESSION",
                                color = SlateBody,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width alert strip for admins that reports maintenance is on and offers two actions. Its
 * only data input is config.maintenanceEta, and both taps go straight to the callbacks. This
 * composable adds no confirmation step, so a single tap on the disable action calls
 * onDisableMaintenance immediately.
 */
@Composable
fun AdminMaintenanceActiveBanner(
    config: SystemConfig,
    onPreview: () -> Unit,
    onDisableMaintenance: () -> Unit
) {
    // fillMaxWidth and a test tag sit on the Surface, so the red fill spans the screen width and
    // tests can find the strip as one node.
    Surface(
        color = AlertRed,
        modifier = Modifier.fillMaxWidth().testTag("admin_maintenance_active_banner")
    ) {
        // SpaceBetween separates the text group from the button pair, and the inner weight below
        // decides how width is shared between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weighted children are measured after unweighted ones, so the button row and spacer
            // take their natural width first and this group gets whatever is left. On a narrow
            // screen the text is then cut short instead of pushing the buttons off the edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Unlike the decorative shields on the gate, this one has a description, because
                // the strip's text may be cut off.
                Icon(
                    imageVector = Icons.Filled.Shield,
                    contentDescription = "Maintenance Mode Active",
                    tint = PureWhite,
                    modifier = Modifier.size(18.dp)
                )
                // An 8dp gap separates the icon from the two text lines.
                Spacer(Modifier.width(8.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // One line with ellipsis, so a long heading is cut short instead of making the
                    // strip taller.
                    Text(
                        text = "MAINTENANCE MODE LIVE (ADMIN BYPASS)",
                        color = PureWhite,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 10.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The subtitle depends on the raw, untrimmed ETA. Empty or whitespace-only
                    // picks the generic sentence. Otherwise the value is placed into the string
                    // exactly as stored, so "6 PM" produces "Non-admins gated · ETA 6 PM", and any
                    // surrounding spaces are kept.
                    Text(
                        text = if (config.maintenanceEta.isBlank()) {
                            "Non-admin users are seeing the maintenance screen"
                        } else {
                            "Non-admins gated · ETA ${config.maintenanceEta}"
                        },
                        color = PureWhite.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Keeps at least 8dp between the truncated text and the buttons.
            Spacer(Modifier.width(8.dp))

            // spacedBy(6.dp) puts a gap between the two buttons. The row is unweighted, so it is
            // measured at its natural width before the text group.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Admin Preview button
                Surface(
                    onClick = onPreview,
                    shape = RoundedCornerShape(8.dp),
                    color = PureWhite.copy(alpha = 0.18f),
                    modifier = Modifier.testTag("admin_preview_maintenance_button")
                ) {
                    // The PREVIEW action is white at 18% alpha over the red strip, so it looks
                    // secondary to the solid white disable action next to it.
                    Text(
                        text = "PREVIEW",
                        color = PureWhite,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp
                        ),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }

                // Live Disable Maintenance button
                Surface(
                    onClick = onDisableMaintenance,
                    shape = RoundedCornerShape(8.dp),
                    color = PureWhite,
                    modifier = Modifier.testTag("admin_disable_maintenance_button")
                ) {
                    // DISABLE NOW uses the inverse colors, red text on solid white, which makes it
                    // the more prominent of the two actions.
                    Text(
                        text = "DISABLE NOW",
                        color = AlertRed,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 10.sp
                        ),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}
