package com.bravirix.meter

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Press handler for the vertical slider: sets the value from the pressed position,
 * 1 at the top and 0 at the bottom.
 */
internal suspend fun verticalSliderPressHandler(
    pointerInputScope: PointerInputScope,
    onValueChange: (Double) -> Unit,
    scope: PressGestureScope,
    offset: Offset
) {
    val sliderHeight = pointerInputScope.size.height
    // Y grows downward, so it is inverted; with height 200, y=50 gives 0.75. Presses outside the
    // bounds clamp to 0..1.
    val clamped = (1.0 - (offset.y / sliderHeight)).coerceIn(0.0, 1.0)
    onValueChange(clamped)
}
