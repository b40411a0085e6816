/*
 * Defines color constants and wraps content in a Material 3 light theme built from some of them.
 */
package com.altarel.tracker.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each literal is 0xAARRGGBB, and the leading FF alpha byte makes every color fully opaque.
 */
val Blue700 = Color(0xFF1D4ED8)
val Blue50 = Color(0xFFEFF6FF)
val Green50 = Color(0xFFF0FDF4)
val Green700 = Color(0xFF15803D)
val Red50 = Color(0xFFFEF2F2)
val Red700 = Color(0xFFB91C1C)
val Purple600 = Color(0xFF9333EA)
val Gray50 = Color(0xFFF9FAFB)
val Gray500 = Color(0xFF6B7280)
val Gray700 = Color(0xFF374151)
val Gray800 = Color(0xFF1F2937)
val Red600 = Color(0xFFDC2626)
val Gray200 = Color(0xFFE5E7EB)
val Gray600 = Color(0xFF4B5563)
val Navy900 = Color(0xFF0F172A)

/**
 * Color slots not given here keep the lightColorScheme defaults, and constants not listed are not
 * part of the scheme.
 */
private val scheme = lightColorScheme(
    primary = Blue700,
    onPrimary = Color.White,
    secondary = Purple600,
    background = Gray50,
    surface = Color.White,
    onSurface = Gray800,
    error = Red700
)

@Composable
fun TrackerTheme(content: @Composable () -> Unit) {
    // Descendants that read MaterialTheme.colorScheme get this fixed light scheme.
    MaterialTheme(colorScheme = scheme, content = content)
}
