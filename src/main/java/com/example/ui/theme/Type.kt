/*
 * App fonts (res/font) and the Material 3 typography: Plus Jakarta Sans for display, headline and
 * title styles, Inter for body and label styles.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Inter carries every body and label role in FuelTypography; it is public, so other code can also
 * use the body face directly.
 */
val InterFontFamily = FontFamily(Font(R.font.inter))
val JetBrainsMonoFamily = FontFamily(Font(R.font.jetbrains_mono))
/**
 * Private, so only the display, headline and title roles below reach the heading face.
 */
private val PlusJakartaSansFamily = FontFamily(Font(R.font.plus_jakarta_sans))

/**
 * The default Material 3 scale supplies each role's size, weight, line height and spacing; this
 * file changes only the font family.
 */
private val base = Typography()
/**
 * copy keeps every other attribute of the base style, so a heading differs from the default only
 * in its family.
 */
private fun TextStyle.heading() = copy(fontFamily = PlusJakartaSansFamily)
private fun TextStyle.body() = copy(fontFamily = InterFontFamily)

/**
 * Nine roles (display, headline and title, three sizes each) take the heading face and six (body
 * and label) take Inter, each built from the matching default style.
 */
val FuelTypography = Typography(
    displayLarge = base.displayLarge.heading(),
    displayMedium = base.displayMedium.heading(),
    displaySmall = base.displaySmall.heading(),
    headlineLarge = base.headlineLarge.heading(),
    headlineMedium = base.headlineMedium.heading(),
    headlineSmall = base.headlineSmall.heading(),
    titleLarge = base.titleLarge.heading(),
    titleMedium = base.titleMedium.heading(),
    titleSmall = base.titleSmall.heading(),
    bodyLarge = base.bodyLarge.body(),
    bodyMedium = base.bodyMedium.body(),
    bodySmall = base.bodySmall.body(),
    labelLarge = base.labelLarge.body(),
    labelMedium = base.labelMedium.body(),
    labelSmall = base.labelSmall.body(),
)
