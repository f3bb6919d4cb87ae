/*
 * Draws channel level meters in Compose, turning dB readings into lit or unlit segments on either
 * a linear dB scale or a nonlinear VU mark scale. computeSegmentRects builds one rectangle per
 * segment, calculateLevelInfo reduces the rms, peak and peak-hold readings to segment indices plus
 * a normalized rms level, and drawAllSegments paints the rectangles from that result. The
 * rectangles and the level info should be built with the same segmentCount and dB range.
 * ChannelPairView and ChannelMonoView lay out MeterBar instances and an optional phase section,
 * reading AppPreferences.shared during composition.
 */
@file:JvmName("ChannelMeterViewKt")
@file:JvmMultifileClass

package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round as rint

/**
 * Colores base del medidor.
 */
val meterRed = Color(0xFFE5160B)
val meterYellow = Color(0xFFF3CB47)
val meterPurple = Color(0xFFBD43FA)
val meterGreen = Color(0xFF4CAF50)

@Composable
fun VerticalText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 40.sp,
    color: Color = Color.White.copy(alpha = 0.2f)
) {
    // Dibuja texto rotado 90 grados; el layout intercambia ancho y alto.
    Text(
        text = text,
        modifier = modifier
            .graphicsLayer {
                // A negative angle turns the text counterclockwise, so it reads from bottom to
                // top; graphicsLayer rotation changes only drawing, not measured size.
                rotationZ = -90f
                transformOrigin = TransformOrigin.Center
            }
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The parent sees the rotated footprint, and the offsets recentre the unrotated
                // text inside it: text 100 wide and 20 tall gets a 20x100 box and is placed at
                // (-40, 40), so its centre lands at (10, 50), the box centre, before rotating
                // about that centre.
                layout(placeable.height, placeable.width) {
                    placeable.placeRelative(
                        -(placeable.width - placeable.height) / 2,
                        (placeable.width - placeable.height) / 2
                    )
                }
            },
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Rectangles are listed in segment order, so list index equals the column index that
 * drawAllSegments looks up; segmentCount 0 gives an empty list. Each rectangle's top and height
 * come from geometry; its left edge is 1.24 times leftInset and its width is the full width minus
 * 1.24 times rightInset. For example, width 100 with both insets 10 gives left 12.4 and width
 * 87.6, ending at 100.
 */
fun computeSegmentRects(
    size: Size,
    leftInset: Float,
    rightInset: Float,
    geometry: MeterGeometry,
    segmentCount: Int
): List<Rect> {
    return buildList(capacity = segmentCount) {
        repeat(segmentCount) { columnIndex ->
            val top = geometry.yPosition(columnIndex)
            add(
                Rect(
                    offset = Offset(leftInset * 1.24f, top),
                    size = Size(size.width - 1.24f * rightInset, geometry.segmentHeight)
                )
            )
        }
    }
}

// VU scale marks: 3 dB steps up to -16, 1 dB steps up to -6 and 0.5 dB steps up to +4.
fun vuSegments(): List<Double> {
    return buildList {
        var mark = -40.0
        // The tiny epsilon keeps an end mark such as -16 from being dropped if repeated addition
        // lands just above it. This builds 39 marks from -40 to +4: 9 in the first run, 10 in the
        // second and 20 in the last.
        while (mark <= -16.0 + 0.000000001) {
            add(mark)
            mark += 3.0
        }
        mark = -15.0
        while (mark <= -6.0 + 0.000000001) {
            add(mark)
            mark += 1.0
        }
        mark = -5.5
        while (mark <= 4.0 + 0.000000001) {
            add(mark)
            mark += 0.5
        }
    }.sorted()
}

/**
 * Maps dB to 0..1 piecewise: each gap between neighbouring marks gets an equal share, whatever its
 * width in dB. The list must be ascending, which vuSegments guarantees by sorting.
 */
fun normalizedVU(db: Double, segments: List<Double>): Double {
    if (segments.isEmpty()) return 0.0
    val minValue = segments.first()
    val maxValue = segments.last()
    val clamped = min(max(db, minValue), maxValue)
    if (clamped <= minValue) return 0.0
    if (clamped >= maxValue) return 1.0
    for (index in 0 until segments.size - 1) {
        val lower = segments[index]
        val upper = segments[index + 1]
        if (clamped in lower..upper) {
            val localT = (clamped - lower) / (upper - lower)
            // With the 39 VU marks, -15.5 lies halfway between index 8 (-16) and index 9 (-15),
            // giving (8 + 0.5) / 38, about 0.224.
            return (index + localT) / (segments.size - 1)
        }
    }
    // Reached when no pair brackets the value, such as a NaN input, which fails every comparison
    // above.
    return 0.0
}

internal fun calculateLevelInfo(
    rmsDb: Double,
    peakDb: Double,
    peakHoldDb: Double,
    minDB: Double,
    maxDB: Double,
    segmentCount: Int,
    prefs: AppPreferences,
    vuSegmentsProvider: () -> List<Double> = CalculateLevelInfoVuSegments
): LevelInfo {
    val isVU = prefs.meterSlabels == MeterSLabels.VU

    val rmsNormalized: Double
    val rmsSegment: Int?
    if (isVU) {
        val rmsSegmentsForView = vuSegmentsProvider()
        rmsNormalized = normalizedVU(rmsDb, rmsSegmentsForView)
        // The index is scaled by the provider list's size, not by segmentCount: with 39 marks, a
        // normalized value of 0.5 gives floor(19.5) = 19, and a full-scale value gives 39.
        rmsSegment = floor(rmsSegmentsForView.size * rmsNormalized).toInt()
    } else {
        // Normalizacion lineal en dB.
        rmsNormalized = (rmsDb - minDB) / (maxDB - minDB)
        // maxDB must exceed minDB. For example, with -60..0 dB and 40 segments, -30 dB normalizes
        // to 0.5 and truncates to 19. The normalized value is not clamped, so levels above maxDB
        // exceed 1, and levels below minDB give no segment.
        rmsSegment = if (rmsDb >= minDB) ((segmentCount - 1) * rmsNormalized).toInt() else null
    }

    // A peak marker appears only with MeterOption.ALL on the linear scale and only for a peak
    // strictly above minDB. The value is rounded to the nearest column and clamped to
    // 0..segmentCount-1; with -60..0 dB and 40 segments, -1 dB gives 38.35, which rounds to 38.
    // kotlin.math.round sends exact halves to the even neighbour.
    val peakSegment = if (prefs.meterOption == MeterOption.ALL && !isVU && peakDb > minDB) {
        val lastIndex = (segmentCount - 1).toDouble()
        min(max(rint((peakDb - minDB) / (maxDB - minDB) * lastIndex), 0.0), lastIndex).toInt()
    } else {
        null
    }
    // Peak hold depends only on its own preference, not on meterOption, and is likewise skipped on
    // the VU scale.
    val peakHoldSegment = if (prefs.showPeakHold && peakHoldDb > minDB && !isVU) {
        val lastIndex = (segmentCount - 1).toDouble()
        min(max(rint((peakHoldDb - minDB) / (maxDB - minDB) * lastIndex), 0.0), lastIndex).toInt()
    } else {
        null
    }

    return LevelInfo(
        rmsSegment = rmsSegment,
        peakSegment = peakSegment,
        peakHoldSegment = peakHoldSegment,
        rmsNormalized = rmsNormalized,
        isVU = isVU
    )
}

internal fun DrawScope.drawAllSegments(
    rects: List<Rect>,
    levelInfo: LevelInfo,
    colorCache: MeterColorCache,
    prefs: AppPreferences,
    rmsDb: Double,
    peakDb: Double,
    minDB: Double,
    maxDB: Double,
    segmentCount: Int
) {
    // Guarded so that a zero or inverted range yields 0 instead of dividing by zero.
    val peakNormalized = if (maxDB > minDB) (peakDb - minDB) / (maxDB - minDB) else 0.0
    // Stops at the shorter of segmentCount and the rectangle list, so a mismatch between them
    // cannot index past the list.
    for (column in 0 until min(segmentCount, rects.size)) {
        val rect = rects[column]
        // The branches set precedence: a column holding the peak-hold marker is drawn at 90% of
        // the cache colour's alpha, a peak column at full alpha, and every other column by the
        // level test.
        val (baseColor, alphaMultiplier) = when {
            levelInfo.peakHoldSegment == column -> colorCache.color(column, active = true) to 0.9f
            levelInfo.peakSegment == column -> colorCache.color(column, active = true) to 1f
            else -> {
                val rmsThresholdReached = if (levelInfo.isVU) {
                    // On the VU scale, columns strictly below rmsSegment are lit, so segment 19
                    // lights columns 0 to 18, and a null segment lights none.
                    column < (levelInfo.rmsSegment ?: 0)
                } else {
                    // PEAK mode fills up to the peak level, and ALL or AVERAGE fill up to the rms
                    // level, each only when that reading is at or above minDB.
                    val peakActive = prefs.meterOption == MeterOption.PEAK && peakDb >= minDB
                    val rmsDrawingActive =
                        (prefs.meterOption == MeterOption.ALL || prefs.meterOption == MeterOption.AVERAGE) && rmsDb >= minDB
                    // Column positions are compared as fractions of the last index: with 40
                    // segments, column 19 is 19/39, about 0.487, and lights when the rms level is
                    // 0.5.
                    val columnNorm = column.toDouble() / (segmentCount - 1).toDouble()
                    (rmsDrawingActive && columnNorm <= levelInfo.rmsNormalized) || (peakActive && columnNorm <= peakNormalized)
                }
                // Every column is painted; the active flag only selects which colour the cache
                // returns.
                colorCache.color(column, active = rmsThresholdReached) to 1f
            }
        }
        // The multiplier scales the cache colour's existing alpha rather than replacing it.
        drawRect(
            color = baseColor.copy(alpha = baseColor.alpha * alphaMultiplier),
            topLeft = rect.topLeft,
            size = rect.size
        )
    }
}

@Composable
fun TitleLabel(labelTitle: String) {
    // When the preference is off, nothing is emitted and the label takes no space.
    if (AppPreferences.shared.showChaName) {
        VerticalText(
            text = labelTitle,
            fontSize = 27.sp,
            color = Color.White.copy(alpha = 0.20f)
        )
    }
}

@Composable
fun ChannelPairView(
    left: ChannelData,
    right: ChannelData,
    labelTitleL: String,
    labelTitleR: String,
    modifier: Modifier = Modifier,
    anchorL: Int = -1,
    anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    val prefs = AppPreferences.shared

    Column(modifier = modifier) {
        // Meters
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 2.dp)
        ) {
            // Both bars share the remaining column height through the row's weight, so the phase
            // section, when shown, takes its 18 dp out of the meters' height.
            // The pair counts one screen update each time its left bar is drawn.
            MeterBar(
                channel = left, labelTitle = labelTitleL, onDraw = MeterStats::registerScreenUpdate,
                modifier = Modifier
                    .width(110.dp)
                    .fillMaxHeight()
                    .meterAnchor(anchorL, scope)
            )
            MeterBar(
                channel = right, labelTitle = labelTitleR,
                modifier = Modifier
                    .width(110.dp)
                    .fillMaxHeight()
                    .meterAnchor(anchorR, scope)
            )
        }
        // Phase meter — only if enabled
        if (prefs.showPhaseMeter) {
            // The phase section draws from the left channel only and is centred under the two 110
            // dp bars.
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.TopStart
            ) {
                // Position just below the meters within the same column
                PhaseSectionView(
                    channel = left,
                    width = 180.dp,
                    height = 18.dp,
                    staticLabel = "Phase"
                )
            }
        }
    }
}

// ============================================================================
// Previews
// ============================================================================

@Preview
@Composable
private fun ChannelStereoViewPreview() {
    // remember builds and configures the preview channel once, and the same object feeds both
    // sides.
    val data = remember { ChannelData().also { SharedConstants.configureChannelChain(it) } }
    ChannelPairView(
        left = data,
        right = data,
        labelTitleL = "IN L",
        labelTitleR = "IN R",
    )
}

// ============================================================================
// ChannelMonoView
// ============================================================================

@Composable
fun ChannelMonoView(
    left: ChannelData,
    labelTitle: String,
    modifier: Modifier = Modifier,
    anchorId: Int = -1,
    anchorScope: MeterAnchorScope? = null,
) {
    val shared = AppPreferences.shared

    Column(modifier = modifier) {
        Row(modifier = Modifier.weight(1f).padding(top = 0.0.dp, bottom = 5.0.dp)) {
            MeterBar(
                channel = left,
                labelTitle = labelTitle,
                modifier = Modifier
                    .width(110.0.dp)
                    .fillMaxHeight()
                    .meterAnchor(id = anchorId, scope = anchorScope),
            )
        }
        // Instead of a real phase view, a transparent label and a zero-width placeholder reserve
        // vertical space, so nothing is visible but the meter column is shortened.
        if (shared.showPhaseMeter) {
            Column {
                Text(text = "Phase", modifier = Modifier.padding(bottom = 2.0.dp), color = Color.White.copy(alpha = 0f))
                PhaseBarDummy(
                    modifier = Modifier
                        .width(0.0.dp)
                        .height(18.0.dp)
                        .padding(top = 2.0.dp, bottom = 8.0.dp),
                )
            }
        }
    }
}

// ============================================================================
// Helper composables
// ============================================================================

internal val meterGridColor = Color(0x40FFFFFF)

/**
 * Holds drawing measurements as floats plus one colour; it has no methods, so every value must be
 * computed before construction.
 */
private class MeterBarGeometry(
    val labelAreaWidth: Float,
    val labelFontSize: Float,
    val labelMarginX: Float,
    val barUpperX: Float,
    val barLowerX: Float,
    val centerLineWidth: Float,
    val centerLineColor: Color,
    val inflow: Float,
    val strokeWidth: Float,
    val bitMeterWidth: Float,
    val inlineLabelLeftMargin: Float,
    val inlineLabelRightMargin: Float,
    val tickLabelSize: Float,
    val tickMargin: Float,
)

private data class GradientStopData(
    val color: Color,
    val location: Float,
)

private data class LabelLayoutEntry(
    val position: Float,
    val text: String,
    val offset: Float,
)

/**
 * Keeps the placed label entries together with the y position of the final entry.
 */
private data class LabelLayout(
    val labels: List<LabelLayoutEntry>,
    val lastEntryY: Float,
)
