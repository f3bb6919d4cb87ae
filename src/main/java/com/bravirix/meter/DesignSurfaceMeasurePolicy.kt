package com.bravirix.meter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Records the incoming container size, measures the content at exactly
 * designWidth x designHeight, then scales it down via a graphics layer to fit
 * the incoming constraints, reporting the scaled-down size.
 */
internal class DesignSurfaceMeasurePolicy(
    private val designWidth: Dp,
    private val designHeight: Dp,
    private val containerSize: MutableState<IntSize>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val maxHeight = constraints.maxHeight

        // Writing only on change avoids invalidating readers of containerSize on every measure
        // pass with the same constraints.
        if (maxWidth != containerSize.value.width || maxHeight != containerSize.value.height) {
            containerSize.value = IntSize(maxWidth, maxHeight)
        }

        val dw = designWidth.roundToPx()
        val dh = designHeight.roundToPx()

        // Only the first child is measured; content always gets the full design size regardless of
        // constraints.
        val placeable = measurables.first().measure(
            Constraints.fixed(width = dw, height = dh)
        )

        // Never scale up beyond the design size
        val scale = min(maxWidth.toFloat() / dw, maxHeight.toFloat() / dh)
            .coerceAtMost(1f)

        val scaledWidth = (dw * scale).roundToInt()
        val scaledHeight = (dh * scale).roundToInt()

        return layout(scaledWidth, scaledHeight) {
            // Origin at the top-left keeps the scaled content aligned with the reduced layout box;
            // a centre origin would shift it outside.
            placeable.placeRelativeWithLayer(0, 0) {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}
