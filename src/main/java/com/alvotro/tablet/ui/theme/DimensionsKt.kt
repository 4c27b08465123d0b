@file:JvmName("DimensionsKt")

package com.alvotro.tablet.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Composable to remember and provide dimensions
 */
@Composable
fun rememberDimensions(): Dimensions {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    
    // Base design resolution (for 800x1280 tablet)
    val baseWidth = 800f
    val baseHeight = 1280f
    
    // Raw dp values are divided, so an 800x1280 dp screen gives ratios of exactly 1 and the base
    // sizes apply unchanged.
    val widthRatio = configuration.screenWidthDp / baseWidth
    val heightRatio = configuration.screenHeightDp / baseHeight
    
    // Keyed only on screen size, so a rotation rebuilds Dimensions; density is read but never
    // affects the result.
    return remember(screenWidth, screenHeight) {
        Dimensions(
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            widthRatio = widthRatio,
            heightRatio = heightRatio
        )
    }
}
