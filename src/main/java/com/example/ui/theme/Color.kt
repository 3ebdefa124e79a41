/*
 * App colours as plain values (also read inside Canvas blocks). The hex values match the literal
 * colours of the PDF engines, so screens and documents share one palette.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val TruckOrange = Color(0xFFFF5C00)
val DeepSlate = Color(0xFF0F172A)
val PureWhite = Color(0xFFFFFFFF)
val SlateBody = Color(0xFF334155)
val SlateMuted = Color(0xFF64748B)
val SlateBorder = Color(0xFFCBD5E1)
val SoftBlueTint = Color(0xFFEFF6FF)
val SoftBlueText = Color(0xFF1D4ED8)
val TruckPeachContainer = Color(0xFFFFF4ED)
val VerifiedGreen = Color(0xFF15803D)
val VerifiedGreenBg = Color(0xFFDCFCE7)
val VerifiedAmberText = Color(0xFFB45309)
val VerifiedAmberBg = Color(0xFFFEF3C7)
val AlertRed = Color(0xFFDC2626)
val AlertRedBg = Color(0xFFFEE2E2)
val AppCanvasBg = Color(0xFFF8FAFC)
