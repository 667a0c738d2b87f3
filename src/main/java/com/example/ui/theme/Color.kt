/*
 * Named opaque ARGB color constants, several of which feed the dark Material color scheme below.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val SkyBlue80 = Color(0xFF7DD3FC)
val SkyBluePrimary = Color(0xFF0284C7)
val SlateDarkBg = Color(0xFF0A0F1D)
val SlateSurface = Color(0xFF0F172A)
val SlateSurfaceVariant = Color(0xFF1E293B)
val SignalAmber = Color(0xFFF59E0B)
val GpsGreen = Color(0xFF10B981)
