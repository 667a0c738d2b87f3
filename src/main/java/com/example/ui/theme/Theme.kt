/*
 * Wraps app content in a Material 3 theme that uses one fixed dark color scheme and never checks
 * the system light or dark setting; the typography comes from Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color slots not listed here keep the defaults of darkColorScheme, and tertiary reuses the amber
 * signal color.
 */
private val DarkColorScheme = darkColorScheme(
    primary = SkyBlue80,
    onPrimary = Color(0xFF003554),
    primaryContainer = Color(0xFF004D74),
    onPrimaryContainer = Color(0xFFC7E7FF),
    secondary = Color(0xFF94A3B8),
    onSecondary = Color(0xFF1E293B),
    tertiary = SignalAmber,
    background = SlateDarkBg,
    onBackground = Color(0xFFF1F5F9),
    surface = SlateSurface,
    onSurface = Color(0xFFF8FAFC),
    surfaceVariant = SlateSurfaceVariant,
    onSurfaceVariant = Color(0xFFCBD5E1)
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
