/*
 * Supplies a fixed dark Material 3 color scheme built from shared color constants and applies it
 * to composable content. There is no light scheme, so the look does not follow the system setting.
 */
package com.mirelio.aicallassistant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public so screens can use them directly; of the status colors, only StatusRed is mapped into the
 * scheme, as error.
 */
val DarkBackground = Color(0xFF0B0F19)
val DarkSurface = Color(0xFF161F30)
val DarkSurfaceVariant = Color(0xFF1E293B)
val BrandPrimary = Color(0xFF38BDF8)
val BrandSecondary = Color(0xFF2563EB)
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)
val StatusGreen = Color(0xFF22C55E)
val StatusAmber = Color(0xFFF59E0B)
val StatusRed = Color(0xFFEF4444)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val AppColorScheme = darkColorScheme(
    primary = BrandPrimary,
    onPrimary = Color(0xFF003258),
    primaryContainer = BrandSecondary,
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF818CF8),
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = StatusRed,
    onError = Color.White,
)

/**
 * Content inside reads AppColorScheme through MaterialTheme.colorScheme, while typography and
 * shapes stay at Material defaults.
 */
@Composable
fun RiteshCallAssistantTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        content = content,
    )
}
