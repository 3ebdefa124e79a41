/*
 * The app theme: a light Material 3 colour scheme built from the app colours, with FuelTypography.
 * MainActivity wraps its root in it.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val TruckwalaColors = lightColorScheme(
    primary = TruckOrange,
    onPrimary = PureWhite,
    primaryContainer = TruckPeachContainer,
    onPrimaryContainer = DeepSlate,
    secondary = DeepSlate,
    onSecondary = PureWhite,
    background = AppCanvasBg,
    onBackground = DeepSlate,
    surface = PureWhite,
    onSurface = DeepSlate,
    onSurfaceVariant = SlateMuted,
    error = AlertRed,
    errorContainer = AlertRedBg,
    outline = SlateBorder,
)

@Composable
fun TruckwalaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TruckwalaColors, typography = FuelTypography, content = content)
}
