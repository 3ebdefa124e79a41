/*
 * Supplies fixed, stateless pieces of the tax invoice screen as composable lambdas. Each one is
 * held in a field of one object, so it is created once and every read returns the same instance.
 * There are two kinds. Plain () -> Unit blocks build their own Row or Column. RowScope.() -> Unit
 * blocks have their children placed by the caller's Row, which lets them use weight. None takes
 * parameters or keeps state: text, icons and sizes are fixed, colors come from theme constants,
 * and typography is read from MaterialTheme when each block runs. No call order is needed between
 * them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.StatusPill
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedAmberText
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

/**
 * Shared composable lambdas used by the tax invoice screen.
 */
object `ComposableSingletons$TaxInvoiceScreenKt` {
    // Static cached lambda instances for Composables
    internal val `lambda$1402416631`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = DeepSlate
        )
    }

    /**
     * This is icon-only content, so unlike the labelled icons below it keeps a contentDescription
     * for screen readers; its 18dp size replaces Icon's default 24dp.
     */
    internal val `lambda$-929500512`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = "Share PDF",
            modifier = Modifier.size(18.dp),
            tint = DeepSlate
        )
    }

    /**
     * This runs in the caller's RowScope, so that Row lays out the icon, the 6dp gap and the label
     * from left to right; the icon's description is null because the label beside it already names
     * the action.
     */
    internal val `lambda$105601170`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Open PDF", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This has the same layout as the open-PDF content, differing only in icon and label, so any
     * change to spacing or text size must be made in both to keep the pair matching.
     */
    internal val `lambda$-1061027692`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Share PDF", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This builds its own Row instead of taking a RowScope receiver, so it fits a slot that
     * expects a plain composable; the 8dp by 5dp padding is its only inset.
     */
    internal val `lambda$-44444399`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is tinted TruckOrange while the label uses VerifiedAmberText, so the two
            // take different theme colors.
            Icon(
                imageVector = Icons.Filled.QrCode2,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = TruckOrange
            )
            Spacer(modifier = Modifier.width(4.dp))
            // labelSmall is read from MaterialTheme when this runs, so the text size follows
            // whatever theme wraps the screen.
            Text(
                text = "View QR",
                color = VerifiedAmberText,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * This has the same padded-row shape as the QR content, but with a 13dp icon and DeepSlate for
     * both icon and text.
     */
    internal val `lambda$152985992`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = DeepSlate
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Copy",
                color = DeepSlate,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * This is the service provider block: a header row, then the name and address, then a row of
     * three tax identifiers, all inside a 12dp padding.
     */
    internal val `lambda$305528545`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween on a full-width row pins the caption to the left edge and the
            // StatusPill to the right; without fillMaxWidth the row would wrap its content and the
            // two would sit side by side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "SERVICE PROVIDER (GTA)",
                    color = SlateMuted,
                    style = MaterialTheme.typography.labelSmall
                )
                // The arguments are passed by position, as text followed by two theme colors, so
                // their order must match StatusPill's parameter order.
                StatusPill(
                    "Active Forward Charge",
                    VerifiedGreenBg,
                    VerifiedGreen
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "ACME FREIGHT CARRIERS",
                color = DeepSlate,
                style = MaterialTheme.typography.titleSmall
            )
            // SlateBody and bodySmall set the address below the titleSmall name, so the name reads
            // as the heading.
            Text(
                text = "Plot 7, Sample Industrial Estate, Example City, MH - 400001",
                color = SlateBody,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Row of GSTIN tags
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // With SpaceBetween and three children, the first column sits at the left, the
                // last at the right, and the leftover width is split evenly into the two gaps; in
                // a 300dp row with columns 90, 80 and 70dp wide, 60dp is left and each gap is
                // 30dp.
                GstinMetaCol("GSTIN", "27AAACT8941K1ZU", DeepSlate)
                GstinMetaCol("State Code", "27 - Maharashtra", DeepSlate)
                // Only this value gets TruckOrange; the other two pass DeepSlate as their color
                // argument.
                GstinMetaCol("SAC Code", "996511", TruckOrange)
            }
        }
    }

    /**
     * The embedded newline breaks the text after the arrow, so it renders on two lines, and the
     * monospaced family gives each digit the same width.
     */
    internal val `lambda$-261161857`: @Composable () -> Unit = {
        Text(
            text = "27 →\n24",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = DeepSlate,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = JetBrainsMonoFamily
        )
    }

    /**
     * Because the inner row is weighted, this row takes the full width it is offered, and
     * SpaceBetween lands the pill at the right end.
     */
    internal val `lambda$162610991`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this group all the width left after the pill is measured, so long
            // explanation text wraps here instead of pushing the pill off screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = VerifiedGreen
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The Column stacks the status line over the explanation, so both start at the
                // same point to the right of the icon.
                Column {
                    Text(
                        text = "Reverse Charge (RCM): NO",
                        color = DeepSlate,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = "Forward Charge GTA option exercised (12% with ITC)",
                        color = SlateBody,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The newline splits the pill's label onto two lines, which keeps the pill narrow and
            // leaves more width for the weighted group.
            StatusPill(
                "ELIGIBLE\nITC",
                VerifiedGreenBg,
                VerifiedGreen
            )
        }
    }

    /**
     * The label gets weight(1f), taking all the width the caller's row has left after the fixed
     * items. In a 300dp content area, the 18dp icon, 8dp spacer and 16dp trailing icon use 42dp,
     * leaving 258dp for the text and pushing the trailing icon to the right edge. Neither icon
     * sets a tint, so both take Icon's default tint from the surrounding content color.
     */
    internal val `lambda$-1668964768`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Download GST Tax Invoice (PDF)",
            modifier = Modifier.weight(1f),
            color = PureWhite,
            style = MaterialTheme.typography.titleSmall
        )
        Icon(
            imageVector = Icons.Filled.Verified,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * This mirrors the GST download content with a different leading icon, label and trailing lock
     * icon; the text is forced to PureWhite while the icons keep the surrounding content color.
     */
    internal val `lambda$-356784055`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Download TDS Form 16A (PDF)",
            modifier = Modifier.weight(1f),
            color = PureWhite,
            style = MaterialTheme.typography.titleSmall
        )
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * maxLines = 1 keeps the label on one line, so in a narrow row it is cut off instead of making
     * the row taller.
     */
    internal val `lambda$1030169507`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FolderOpen,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = DeepSlate
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Save Invoice As...",
            color = DeepSlate,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * This matches the invoice save content except for the label, so side-by-side buttons built
     * from the two line up in size and spacing.
     */
    internal val `lambda$-1150599156`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FolderOpen,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = DeepSlate
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Save Form 16A As...",
            color = DeepSlate,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * This builds its own Row, so it works in a plain composable slot; the icon is tinted
     * VerifiedGreen while the label stays DeepSlate.
     */
    internal val `lambda$-322616583`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Chat,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = VerifiedGreen
            )
            Spacer(modifier = Modifier.width(6.dp))
            // copy() keeps every attribute of the theme's labelMedium and overrides only the font
            // weight.
            Text(
                text = "WhatsApp PDF",
                color = DeepSlate,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
    }

    /**
     * This has the same structure as the chat-share content; only the icon, its tint and the label
     * differ.
     */
    internal val `lambda$1765133730`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.Email,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = VerifiedAmberText
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Email / Share PDF",
                color = DeepSlate,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
    }

    /**
     * Alignment.Top keeps the icon level with the first line of text when the long note wraps onto
     * several lines.
     */
    internal val `lambda$1326120647`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Filled.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SlateMuted
            )
            Spacer(modifier = Modifier.width(8.dp))
            // With no maxLines and no weight, the text is measured against the width left after
            // the icon and spacer, so it wraps within that space.
            Text(
                text = "Generated in compliance with Rule 48(4) of Central Goods and Services Tax (CGST) Rules, 2017 and Section 194C of the Income Tax Act, 1961. Digitally certified by Acme E-Waybill API Services.",
                color = SlateBody,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
