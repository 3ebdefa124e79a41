/*
 * Defines three composable lambdas held as top-level values, so a reports export screen can pass
 * ready-made slot content instead of building it inline. Each lambda is created once and reused on
 * every recomposition. None takes parameters or reads state, so what it shows depends only on
 * theme colours and the caller's MaterialTheme typography. The spacer has a LazyItemScope
 * receiver, so it fits only where lazy list item content is expected.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.StatusPill
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateBody
import com.example.ui.theme.TruckOrange

/**
 * The icon is tinted PureWhite whatever the theme, and its description gives screen readers a
 * label.
 */
val reportsExportBackIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = PureWhite)
    }

val reportsExportStatusRow: @Composable (() -> Unit) = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clip comes before background so the orange fill is painted inside the 12dp
                // rounded corners; in the reverse order the fill would keep square corners.
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(TruckOrange),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.PictureAsPdf, contentDescription = "Full App Analysis PDF", modifier = Modifier.size(24.dp), tint = PureWhite) }
                // Weight 1f gives this column the width left after the 44dp tile, the pill and the
                // two 12dp gaps, so long text wraps instead of pushing the pill out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Full App Features & Functionalities Analysis", color = DeepSlate, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold))
                    Text("Admin-only multi-page A4 PDF covering all 11 modules, RBAC, GPS, UPI & policies.", color = SlateBody, style = MaterialTheme.typography.bodySmall)
                }
                StatusPill("ADMIN · PDF", DeepSlate, PureWhite)
            }
        }

val reportsExportSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(16.dp)) }
