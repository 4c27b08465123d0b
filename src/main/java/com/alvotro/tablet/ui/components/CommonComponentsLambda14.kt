package com.alvotro.tablet.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Recomposition lambda that replays CommonComponentsContent with the captured arguments; changed
 * and default are the caller's bit masks passed through unchanged.
 */
class CommonComponentsLambda14(
    private val text: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val width: Dp,
    private val height: Dp,
    private val changed: Int,
    private val default: Int
) : Function2<Composer, Int, Unit> {
    /**
     * p1 is the active Composer and p2 the new changed flags for this restart.
     */
    override fun invoke(p1: Composer, p2: Int) {
        CommonComponentsContent(text, onClick, modifier, enabled, checked, width, height, changed, default, p1, p2)
    }
}
