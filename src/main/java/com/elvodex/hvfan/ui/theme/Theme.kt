/*
 * Holds the colour constants and one shared Typography, and wraps content in a dark Material 3
 * scheme built from them.
 */
package com.elvodex.hvfan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val grRedPrimary = Color(0xFFEB0A1E)
val accentCyan = Color(0xFF00E5FF)
val dangerRed = Color(0xFFFF5252)
val successGreen = Color(0xFF69F0AE)
val warningOrange = Color(0xFFFFAB40)
val darkBackground = Color(0xFF121418)
val textPrimary = Color(0xFFECEFF1)

/**
 * Default Material 3 styles, also read directly by code such as the picker rather than through
 * MaterialTheme.
 */
val typography = Typography()

/** Theme.YarisHvFanControl of the manifest, for Compose: dark, GR red. */
@Composable
fun YarisHvFanControlTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(primary = grRedPrimary, secondary = accentCyan, background = darkBackground, surface = darkBackground),
    typography = typography,
    content = content,
)
