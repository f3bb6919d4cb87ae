package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun drawMeterLabels(
    scope: DrawScope,
    textMeasurer: TextMeasurer,
    geometry: MeterGeometry,
    minDB: Double,
    maxDB: Double,
    labelTitle: String,
    prefs: AppPreferences
) {
    val meterLabels: List<Int>
    val atmosTitleText: String
    when (prefs.meterSlabels) {
        MeterSLabels.dB0 -> {
            meterLabels = listOf(0, -2, -4, -6, -8, -10, -12, -16, -20, -26, -30, -36, -40)
            atmosTitleText = "0dB"
        }
        MeterSLabels.dB20 -> {
            meterLabels = listOf(20, 18, 16, 14, 12, 10, 8, 4, 0, -6, -10, -16, -20)
            atmosTitleText = "20dB"
        }
        MeterSLabels.VU -> {
            meterLabels = listOf(3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -8, -10, -12, -14, -16, -24, -30, -36)
            atmosTitleText = "4VU"
        }
    }
    val labelSide = prefs.meterMode.labelSide(labelTitle, prefs)
    // Scale lists are chosen first, but nothing is drawn when the mode hides labels for this
    // channel.
    if (labelSide == MeterMode.LabelSide.NONE) return

    val isAtmosAny = prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9
    val labelColor = Color.White.copy(alpha = 0.7f)
    // Leaves a 70-pixel column at the right edge for the right-hand labels.
    val rightX = scope.size.width - 70f
    val leftX = 4f

    val subvus = vuSegments()

    for (label in meterLabels) {
        val y: Float
        val text: String
        if (prefs.meterSlabels == MeterSLabels.VU) {
            text = "${label}VU"
            val db = label.toDouble()
            val yCoord = normalizedVU(db, subvus)
            // VU labels use the same non-linear mapping as the meter, so positions follow
            // vuSegments rather than a straight dB scale; the +6 nudges text below the mark.
            y = scope.size.height - (yCoord.toFloat() * scope.size.height) + 6f
        } else {
            text = "${label}dB"
            // dB labels are placed linearly between minDB and maxDB; equal bounds divide by zero.
            // Labels outside the range land off the canvas.
            val yCoord = ((label - minDB) / (maxDB - minDB)).toFloat()
            // Centering on half a segment pitch aligns the text with the segment, and the extra 3
            // lifts it slightly.
            y = scope.size.height - (yCoord * scope.size.height) - (geometry.segmentHeight + geometry.segmentSpacing) / 2f - 3f
        }

        val style = TextStyle(color = labelColor, fontSize = 9.sp)
        drawLabelText(style, textMeasurer, labelSide, scope, leftX, rightX, text, y)
    }

    val style = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    val titleAtmos = textMeasurer.measure(atmosTitleText, style)
    when (labelSide) {
        MeterMode.LabelSide.BOTH -> {
            scope.drawText(titleAtmos, topLeft = Offset(5f, 4f))
            scope.drawText(titleAtmos, topLeft = Offset(rightX + 2f, 4f))
        }
        MeterMode.LabelSide.LEFT -> {
            scope.drawText(titleAtmos, topLeft = Offset(5f, 4f))
        }
        MeterMode.LabelSide.RIGHT -> {
            // Atmos layouts keep the right-hand title flush with the label column
            scope.drawText(titleAtmos, topLeft = Offset(if (isAtmosAny) rightX else rightX + 2f, 4f))
        }
        MeterMode.LabelSide.NONE -> {}
    }
}

private fun drawLabelText(
    style: TextStyle,
    measurer: TextMeasurer,
    labelSide: MeterMode.LabelSide,
    scope: DrawScope,
    leftX: Float,
    rightX: Float,
    text: String,
    y: Float
) {
    val result = measurer.measure(text, style)
    when (labelSide) {
        MeterMode.LabelSide.BOTH -> {
            scope.drawText(result, topLeft = Offset(leftX, y))
            scope.drawText(result, topLeft = Offset(rightX, y))
        }
        MeterMode.LabelSide.LEFT -> {
            scope.drawText(result, topLeft = Offset(leftX, y))
        }
        MeterMode.LabelSide.RIGHT -> {
            scope.drawText(result, topLeft = Offset(rightX, y))
        }
        MeterMode.LabelSide.NONE -> {}
    }
}

fun computeSegmentRectsMini(
    size: Size,
    leftInset: Float,
    rightInset: Float,
    geometry: MeterGeometry,
    segmentCount: Int
): List<Rect> {
    val rects = ArrayList<Rect>(segmentCount)

    for (idx in 0 until segmentCount) {
        // Segment idx is stacked upward from the bottom edge: idx 0 ends at size.height -
        // (segmentHeight + segmentSpacing), so each step moves up one pitch and the spacing sits
        // below every segment.
        val y = size.height - ((idx + 1) * (geometry.segmentHeight + geometry.segmentSpacing))
        val rect = Rect(
            offset = Offset(leftInset, y),
            size = Size(size.width - rightInset, geometry.segmentHeight.toFloat())
        )
        rects.add(rect)
    }

    return rects
}

/**
 * Three bands of sub-steps, coarse at the bottom and fine near the top: -40 to -16 by 4.4, -16 to
 * -6 by 1.8, -6 to 4 by 0.8. Each band restarts exactly at its lower bound, so -16 and -6 appear
 * even though the previous band's repeated additions stop short of them.
 */
fun vuSegmentsMini(): List<Double> {
    val subvus = mutableListOf<Double>()
    var v = -40.0
    while (v <= -16.0) {
        subvus.add(v); v += 4.4
    }
    v = -16.0
    while (v <= -6.0) {
        subvus.add(v); v += 1.8
    }
    v = -6.0
    while (v <= 4.0) {
        subvus.add(v); v += 0.8
    }
    // Sorting keeps the list ascending whatever order the bands are appended in.
    return subvus.sorted()
}

@Composable
fun TitleLabelMini(labelTitle: String) {
    if (AppPreferences.shared.showChaName) {
        VerticalText(labelTitle, fontSize = 22.sp, color = Color.White.copy(alpha = 0.2f))
    }
}

@Composable
fun PhaseSectionMiniView(channel: ChannelData, verticalSpacing: Dp, phaseBarHeight: Dp, staticLabel: String) {
    val prefs = AppPreferences.shared
    Column(
        modifier = Modifier.padding(top = 1.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val labelText = if (prefs.showPhaseMeterText) {
            // Maps raw phase 0..255 onto 0..180 degrees, snapped to the nearest 15. Example: 128
            // gives 128/255*180 = 90.4, /15 = 6.02, rounds to 6, shown as 90°.
            val phase = Math.round(channel.phase / 255.0 * 180.0 / 15.0) * 15
            "${phase}°"
        } else {
            staticLabel
        }

        Text(
            text = labelText,
            fontSize = ((prefs.textSize - 5.0).sp),
            color = Color.White,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
        )

        PhaseBar(channel.phase, Modifier
            .width(verticalSpacing)
            .height(phaseBarHeight))
    }
}
