/*
 * Supplies a Material 3 theme whose colour scheme follows the system dark-mode setting, choosing
 * between two fixed palettes.
 */
package com.wellanex.vpn.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark palette; roles not listed keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF67B4FF),
    secondary = Color(0xFF7A8AA0),
    tertiary = Color(0xFF4C8EFF),
    background = Color(0xFF0E1319),
    surface = Color(0xFF141C24),
)

/**
 * Light palette; roles not listed keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2C6BFF),
    secondary = Color(0xFF5A6A82),
    tertiary = Color(0xFF5297FF),
    background = Color(0xFFF5F8FC),
    surface = Color(0xFFFFFFFF),
)

@Composable
fun WellaNexVpnTheme(
    content: @Composable () -> Unit,
) {
    // This is read during composition, so a system theme change swaps the palette.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    // Only colours are set here; typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = colors,
        content = content,
    )
}
