/*
 * Holds ready-made composable lambdas as vals of a single object, so each piece of UI is one
 * shared instance: a padded logo image, a close icon, "Done" text for a RowScope slot, and two
 * list-row cards. Both cards share one layout: an outer Row spreads a weighted left group and a
 * trailing StatusPill apart. The left group holds a rounded colored tile with an icon, a 10dp gap,
 * and a title/subtitle Column. Nothing is shared between the lambdas; each one only reads theme
 * colors and typography when it is composed.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer

/**
 * Callers reference these vals directly, so the same lambda object is handed to composables on
 * every recomposition.
 */
internal object `ComposableSingletons$TruckwalaChromeKt` {
    /**
     * fillMaxSize takes the whole parent slot and padding then insets the logo 3dp on each side,
     * so a 40dp slot leaves a 34dp image. ContentScale.Fit keeps its aspect ratio inside that
     * area.
     */
    internal val `lambda$-817050396` = @Composable {Image(
        painter = painterResource(R.drawable.img_truckwala_icon),
        contentDescription = "Truckwala Logo",
        modifier = Modifier.fillMaxSize().padding(3.dp),
        contentScale = ContentScale.Fit
    ) }

    /**
     * The content description gives screen readers a label for what is otherwise a bare close
     * glyph.
     */
    internal val `lambda$-1090180324` = @Composable {Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close QR"
    ) }

    /**
     * Typed with RowScope as receiver, so it only fits slots that compose their content inside a
     * Row.
     */
    internal val `lambda$397852177`: @Composable RowScope.() -> Unit = {Text(
        text = "Done"
    ) }

    /**
     * SpaceBetween pushes the left group to the start and the pill to the end; vertical centering
     * lines up the tile, text and pill.
     */
    internal val `lambda$-123035009` = @Composable {Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) makes this group measured after the pill and given only the width that
        // remains. Long text therefore ellipsizes instead of pushing the pill off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // clip comes before background so the orange fill is drawn with 10dp rounded corners.
            // A 20dp icon in the 38dp tile leaves 9dp around it.
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(TruckOrange),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.PictureAsPdf,
                    contentDescription = "App Features Analysis PDF",
                    modifier = Modifier.size(20.dp),
                    tint = PureWhite
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Full App Features Analysis (PDF)",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = DeepSlate
                )
                // Capped at two lines and ellipsized, because this subtitle is the longest text on
                // the row.
                Text(
                    text = "Admin-only 11-module architecture, RBAC, GPS, UPI & tax audit PDF",
                    style = MaterialTheme.typography.bodySmall,
                    color = SlateBody,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // Trailing badge; it is measured at its own size before the weighted group gets the
        // leftover width.
        StatusPill(
            label = "ADMIN · PDF",
            containerColor = DeepSlate,
            contentColor = PureWhite
        )
    } }

    /**
     * Same structure as the PDF row, with a smaller 36dp tile, a peach tile color and a one-line
     * subtitle.
     */
    internal val `lambda$1107140264` = @Composable {Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The 19dp icon centered in the 36dp tile leaves 8.5dp on each side. The orange tint
            // contrasts with the peach container.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(TruckPeachContainer),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.LockReset,
                    contentDescription = "Change Account Password",
                    modifier = Modifier.size(19.dp),
                    tint = TruckOrange
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Change Account Password",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = DeepSlate
                )
                // maxLines = 1 with ellipsis keeps this row one text line shorter than the PDF
                // row, even on narrow screens.
                Text(
                    text = "Verify current password & set a new password",
                    style = MaterialTheme.typography.bodySmall,
                    color = SlateMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // A light container with dark text inverts the PDF row's dark pill, so the two badges look
        // different.
        StatusPill(
            label = "UPDATE",
            containerColor = SoftBlueTint,
            contentColor = DeepSlate
        )
    } }

}
