/*
 * Scales a fixed set of spacings, sizes and font sizes from an 800 by 1280 dp base layout to the
 * current screen. rememberDimensions reads the configuration's width and height in dp and divides
 * each by the base to get two ratios. It then caches a Dimensions built from them. Spacing, icons,
 * corners and widths follow the width ratio, and button, card and input heights follow the height
 * ratio. Fonts follow the smaller of the two ratios.
 */
package com.alvotro.tablet.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Responsive dimensions
 * Ensures consistent spacing and sizing across the app
 */
data class Dimensions(
    val screenWidth: Dp,
    val screenHeight: Dp,
    private val widthRatio: Float,
    private val heightRatio: Float
) {
    // Spacing
    val spacingXs: Dp = (4f * widthRatio).dp
    /**
     * Every value is computed once, when the object is built from the ratios. On a 1200 by 1920 dp
     * screen both ratios are 1.5, so spacingS is 12 dp.
     */
    val spacingS: Dp = (8f * widthRatio).dp
    val spacingM: Dp = (16f * widthRatio).dp
    val spacingL: Dp = (24f * widthRatio).dp
    val spacingXl: Dp = (32f * widthRatio).dp
    val spacingXxl: Dp = (48f * widthRatio).dp
    
    // Logo
    val logoSize: Dp = (120f * widthRatio).dp
    val logoSmall: Dp = (80f * widthRatio).dp
    
    // Buttons
    val buttonHeight: Dp = (70f * heightRatio).dp
    val buttonWidth: Dp = (340f * widthRatio).dp
    val buttonWidthLarge: Dp = (400f * widthRatio).dp
    /**
     * Heights use heightRatio instead, so on a 1280 by 800 dp screen buttonHeightSmall shrinks to
     * 56 × 0.625 = 35 dp while buttonWidthSmall grows to 280 × 1.6 = 448 dp.
     */
    val buttonHeightSmall: Dp = (56f * heightRatio).dp
    val buttonWidthSmall: Dp = (280f * widthRatio).dp
    
    // Cards
    val statCardWidth: Dp = (200f * widthRatio).dp
    val statCardHeight: Dp = (140f * heightRatio).dp
    
    // Inputs
    val inputHeight: Dp = (52f * heightRatio).dp
    val inputWidth: Dp = (300f * widthRatio).dp
    
    // Icons
    val iconSmall: Dp = (20f * widthRatio).dp
    val iconMedium: Dp = (32f * widthRatio).dp
    val iconLarge: Dp = (48f * widthRatio).dp
    
    // Corner radius
    val cornerS: Dp = (8f * widthRatio).dp
    val cornerM: Dp = (12f * widthRatio).dp
    val cornerL: Dp = (16f * widthRatio).dp
    
    // Hidden tap area
    val hiddenTapSize: Dp = (50f * widthRatio).dp
    
    // Font sizes (scaled)
    private val fontRatio = minOf(widthRatio, heightRatio)
    /**
     * Fonts take the smaller ratio so text never grows faster than the tighter axis. At 1280 by
     * 800 dp the ratios are 1.6 and 0.625, so fontM becomes 16 × 0.625 = 10 sp.
     */
    val fontXs: TextUnit = (12f * fontRatio).sp
    val fontS: TextUnit = (14f * fontRatio).sp
    val fontM: TextUnit = (16f * fontRatio).sp
    val fontL: TextUnit = (20f * fontRatio).sp
    val fontXl: TextUnit = (24f * fontRatio).sp
    val fontXxl: TextUnit = (32f * fontRatio).sp
    val font3xl: TextUnit = (42f * fontRatio).sp
    val font4xl: TextUnit = (56f * fontRatio).sp
    val fontEffortLabel: TextUnit = (100f * fontRatio).sp
    val fontEffortValue: TextUnit = (280f * fontRatio).sp
    val fontStatValue: TextUnit = (72f * fontRatio).sp
    val fontStatLabel: TextUnit = (18f * fontRatio).sp
    val fontEquipment: TextUnit = (36f * fontRatio).sp
    val fontClassName: TextUnit = (28f * fontRatio).sp
    val fontUserName: TextUnit = (48f * fontRatio).sp
    
    // Heart rate zone
    val heartIconSize: Dp = (40f * widthRatio).dp
    val liveHrFont: TextUnit = (64f * fontRatio).sp
}

/**
 * Composable to remember and provide dimensions
 */
@Composable
fun rememberDimensions(): Dimensions {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    
    // Base design resolution (for 800x1280 tablet)
    val baseWidth = 800f
    val baseHeight = 1280f
    
    // The ratios come from the plain Int dp values. A width of exactly 800 gives 1.0, so the base
    // tablet gets the listed sizes unchanged.
    val widthRatio = configuration.screenWidthDp / baseWidth
    val heightRatio = configuration.screenHeightDp / baseHeight
    
    // Keyed only on screen size, so a rotation rebuilds Dimensions.
    return remember(screenWidth, screenHeight) {
        // The ratios depend only on the two screen sizes used as keys, so the cached object always
        // matches the current ratios.
        Dimensions(
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            widthRatio = widthRatio,
            heightRatio = heightRatio
        )
    }
}
