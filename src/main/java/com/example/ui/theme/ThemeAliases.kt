/*
 * lowerCamel names of the theme values, used by the newer screens, plus the few shades only they
 * use. Kept apart from Color.kt and Type.kt: TruckOrange and truckOrange in one file would give
 * the same JVM getter.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val truckOrange = TruckOrange
val deepSlate = DeepSlate
val pureWhite = PureWhite
val slateBody = SlateBody
val slateMuted = SlateMuted
val slateBorder = SlateBorder
val softBlueTint = SoftBlueTint
val softBlueText = SoftBlueText
val truckPeachContainer = TruckPeachContainer
val verifiedGreen = VerifiedGreen
val verifiedGreenBg = VerifiedGreenBg
val verifiedAmberText = VerifiedAmberText
val verifiedAmberBg = VerifiedAmberBg
val alertRed = AlertRed
val alertRedBg = AlertRedBg
val appCanvasBg = AppCanvasBg
val jetBrainsMonoFamily = JetBrainsMonoFamily

val darkNavyCard = Color(0xFF1E293B)
val midnightNavy = Color(0xFF0B1220)
val truckPeachSurface = Color(0xFFFFF8F3)
val softBlueBorder = Color(0xFFBFDBFE)
val bezelLine = Color(0xFFE2E8F0)
val offlineText = SlateMuted
val primaryBlue = Color(0xFF2563EB)
