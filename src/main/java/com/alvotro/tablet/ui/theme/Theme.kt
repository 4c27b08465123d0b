/*
 * Defines a fixed colour palette, a dark Material 3 scheme built from it, and a mapping from an
 * effort value to a zone colour. BodyformTheme always applies the dark scheme, with no light
 * variant.
 */
package com.alvotro.tablet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand colors
val BrandBlue = Color(0xFF1E3A5F)
val BrandGold = Color(0xFFD4AF37)
val ZoneEasy = Color(0xFF4CAF50)
val ZoneLight = Color(0xFF8BC34A)
val ZoneModerate = Color(0xFFFFEB3B)
val ZoneHard = Color(0xFFFF9800)
val ZoneVeryHard = Color(0xFFF44336)
val ZoneMaximum = Color(0xFFB71C1C)

val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)
val CardBackground = Color(0xFF2A2A2A)
val TextPrimary = Color.White
val TextSecondary = Color(0xFFB0B0B0)
val TextSubtle = Color(0xFF707070)
val StatusGreen = Color(0xFF4CAF50)
val StatusRed = Color(0xFFF44336)
val StatusGray = Color(0xFF707070)

private val DarkColorScheme = darkColorScheme(
    primary = BrandGold,
    onPrimary = Color.Black,
    secondary = BrandBlue,
    onSecondary = Color.White,
    tertiary = ZoneModerate,
    onTertiary = Color.Black,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary
)

@Composable
fun BodyformTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}

/**
 * Bands are tested upward in steps of ten. So 49 gives ZoneEasy and 50 gives ZoneLight. Negatives
 * fall into ZoneEasy, and 90 or above gives ZoneMaximum with no upper bound.
 */
fun effortColor(effort: Int): Color = when {
    effort < 50 -> ZoneEasy
    effort < 60 -> ZoneLight
    effort < 70 -> ZoneModerate
    effort < 80 -> ZoneHard
    effort < 90 -> ZoneVeryHard
    else -> ZoneMaximum
}
