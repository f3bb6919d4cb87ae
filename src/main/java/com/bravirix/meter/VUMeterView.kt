package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Scale ends of the VU meter, in VU. */
private const val VU_MIN = -20.0
private const val VU_MAX = 3.0

/** Needle swing either side of vertical, in degrees. */
private const val SWING_DEG = 48.0

private val vuMarks = listOf(-20, -10, -7, -5, -3, -2, -1, 0, 1, 2, 3)

/**
 * Needle position 0..1 for a VU reading. The scale is linear in voltage, as on an analogue
 * movement, so 0 VU sits at about 69% of the swing.
 */
internal fun vuNeedleFraction(vu: Double): Double {
    // With the -20..+3 VU scale, lo = 10^-1 = 0.1 and hi = 10^0.15 ≈ 1.413. So 0 VU gives (1 -
    // 0.1) / 1.313 ≈ 0.685.
    val lo = 10.0.pow(VU_MIN / 20.0)
    val hi = 10.0.pow(VU_MAX / 20.0)
    // The reading is clamped before conversion, so readings past either end, including -infinity,
    // pin the needle at 0 or 1.
    return ((10.0.pow(vu.coerceIn(VU_MIN, VU_MAX) / 20.0) - lo) / (hi - lo)).coerceIn(0.0, 1.0)
}

/**
 * Analogue VU meter: scale from -20 to +3 VU (red above 0) and a needle that follows the channel's
 * VU level through [VUEnvelope] (120 ms attack, 600 ms release). Silence lets the needle fall back
 * to the bottom of the scale.
 */
@Composable
fun VUMeterView(channelData: ChannelData, channelLabel: String, modifier: Modifier = Modifier) {
    // Keyed on channelData, so a new channel gets a fresh envelope resting at the bottom of the
    // scale instead of the previous needle position.
    val envelope = remember(channelData) { VUEnvelope().also { it.reset(VU_MIN) } }
    var needle by remember(channelData) { mutableDoubleStateOf(VU_MIN) }

    // Runs about every 16 ms, roughly 60 Hz. It is cancelled and restarted when channelData
    // changes, and stops when the view leaves composition.
    LaunchedEffect(channelData) {
        while (true) {
            // Readings under the scale are pushed as its bottom so the needle returns to rest.
            envelope.push(maxOf(channelData.volrmsVU, VU_MIN))
            needle = envelope.value
            kotlinx.coroutines.delay(16)
        }
    }

    val textMeasurer = rememberTextMeasurer()
    // The scale's texts never change, so they are laid out once rather than on every needle frame.
    val markTexts = remember(textMeasurer) {
        val labelStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        vuMarks.map { mark ->
            val color = if (mark > 0) Color(0xFFE5160B) else Color.White
            textMeasurer.measure(if (mark > 0) "+$mark" else "$mark", labelStyle.copy(color = color))
        }
    }
    val vuText = remember(textMeasurer) {
        textMeasurer.measure("VU", TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 20.sp, fontWeight = FontWeight.Bold))
    }
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1.6f).clipToBounds()) {
            drawRoundRect(Color(0xFF1C1C1E), size = size, cornerRadius = CornerRadius(10.dp.toPx()))
            drawRoundRect(
                Color.White.copy(alpha = 0.25f), size = size,
                cornerRadius = CornerRadius(10.dp.toPx()), style = Stroke(1.dp.toPx()),
            )
            // The pivot sits below the face so the needle sweeps a shallow arc.
            val pivot = Offset(size.width / 2f, size.height * 1.05f)
            // With the pivot at 1.05 of the height, the arc's top lies at 0.23 of the height,
            // leaving room above it for the 20 dp label ring.
            val radius = size.height * 0.82f
            // Angle from vertical in radians: frac 0 is -48°, 0.5 is straight up and 1 is +48°.
            fun angleOf(frac: Double) = (-SWING_DEG + 2 * SWING_DEG * frac) * PI / 180.0
            // Canvas y grows downward, so the cosine is subtracted to put the point above the
            // pivot.
            fun pointAt(frac: Double, r: Float) =
                Offset(pivot.x + r * sin(angleOf(frac)).toFloat(), pivot.y - r * cos(angleOf(frac)).toFloat())

            // Scale arc: white up to 0 VU, red above.
            val zero = vuNeedleFraction(0.0)
            // drawArc measures clockwise from 3 o'clock, so -90° is straight up and -138° is the
            // left end of the swing. This matches angleOf.
            val sweepStart = (-90.0 - SWING_DEG).toFloat()
            val arcSize = Size(radius * 2, radius * 2)
            val arcTopLeft = Offset(pivot.x - radius, pivot.y - radius)
            drawArc(Color.White.copy(alpha = 0.8f), sweepStart, (2 * SWING_DEG * zero).toFloat(), false, arcTopLeft, arcSize, style = Stroke(2.dp.toPx()))
            drawArc(Color(0xFFE5160B), sweepStart + (2 * SWING_DEG * zero).toFloat(), (2 * SWING_DEG * (1 - zero)).toFloat(), false, arcTopLeft, arcSize, style = Stroke(5.dp.toPx()))

            // markTexts was built from vuMarks in the same order, so index i gives the label for
            // this mark.
            vuMarks.forEachIndexed { i, mark ->
                val f = vuNeedleFraction(mark.toDouble())
                val color = if (mark > 0) Color(0xFFE5160B) else Color.White
                drawLine(color, pointAt(f, radius), pointAt(f, radius + 9.dp.toPx()), 2f)
                val text = markTexts[i]
                val at = pointAt(f, radius + 20.dp.toPx())
                drawText(text, topLeft = Offset(at.x - text.size.width / 2f, at.y - text.size.height / 2f))
            }
            drawText(vuText, topLeft = Offset(size.width / 2f - vuText.size.width / 2f, size.height * 0.52f))

            // Drawn last so the needle lies over the scale and labels. It reaches 6 dp past the
            // arc.
            drawLine(
                Color(0xFFFF9500), pivot, pointAt(vuNeedleFraction(needle), radius + 6.dp.toPx()),
                strokeWidth = 2.5f.dp.toPx(), cap = StrokeCap.Round,
            )
        }
        Text(
            text = channelLabel,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
