package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tanh

// Guide-ring radii as a fraction of the full-scale radius, and the scale applied to projected samples.
private val GUIDE_LEVELS = listOf(0.5f, 0.75f, 1.0f)
private const val INV_SQRT2 = 0.70710677f
private const val LEVEL_SCALE = 1.5f

/** Goniometer (vectorscope) showing a fading trail of the L/R samples read from [GoniometerBuffer]
 *  in M/S form (M = mid, vertical; S = side, horizontal). The trail fades by opacity alone, with no
 *  per-frame blur. Guides, trail and correlation bar are drawn in one Canvas; labels are Text. */
@Composable
fun GoniometerView(
    lLabel: String,
    rLabel: String,
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val buffer = GoniometerBuffer.shared
    val prefs = AppPreferences.shared
    val density = LocalDensity.current
    val vuScale = prefs.meterSlabels == MeterSLabels.VU

    val points = buffer.points
    val correlation = buffer.correlation
    // Ticks while shown, so the stale check runs again when packets stop arriving.
    val staleTick by produceState(0) { while (true) { delay(250); value++ } }
    staleTick // read so each stale tick triggers recomposition
    val stale = buffer.isStale()
    buffer.redrawTick // read so each redraw tick triggers recomposition

    // Without VU labels both gains are INV_SQRT2 × 1.5 ≈ 1.06, which combines the 45° rotation
    // with a fixed level boost. VU labels stretch side by 1.8 and mid by 2.2.
    val kx = (if (vuScale) 1.8f else 1f) * (INV_SQRT2 * LEVEL_SCALE)
    val ky = (if (vuScale) 2.2f else 1f) * (INV_SQRT2 * LEVEL_SCALE)

    // Canvas size captured from layout so labels can be placed against the guide-circle center.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .meterAnchor(21, scope)
            .onSizeChanged { canvasSize = it }
    ) {
        val w = with(density) { canvasSize.width.toDp() }
        val h = with(density) { canvasSize.height.toDp() }
        // This uses the same 0.42 fraction as the Canvas radius, but in dp, so the Text offsets
        // line up with the rings drawn in pixels.
        val radius = minOf(w, h).value * 0.42f
        val centerX = w.value / 2f
        val centerY = h.value / 2f
        val letterOffset = radius * 0.72f
        val letterColor = Color.Gray.copy(alpha = 0.8f)
        val letterSize = 18.sp

        Canvas(modifier = Modifier.fillMaxSize()) {
            val dotPx = with(density) { 1.dp.toPx() }
            val cx = size.width / 2f
            val cy = size.height / 2f
            val r = min(size.width, size.height) * 0.42f

            // Guide rings and diagonal L/R axes.
            val lrColor = Color.Gray
            GUIDE_LEVELS.forEachIndexed { i, level ->
                drawCircle(
                    color = lrColor.copy(alpha = if (i == 0) 0.6f else 0.4f),
                    radius = r * level,
                    center = Offset(cx, cy),
                    style = Stroke(width = dotPx * 0.75f),
                )
            }
            // Diagonal axes mark pure L and pure R, matching the 45° rotation in project.
            drawLine(lrColor.copy(alpha = 0.35f), Offset(cx - r, cy + r), Offset(cx + r, cy - r), dotPx * 0.75f)
            drawLine(lrColor.copy(alpha = 0.35f), Offset(cx + r, cy + r), Offset(cx - r, cy - r), dotPx * 0.75f)

            // Faded trail only — no center stick.
            drawTrail(points, cx, cy, r, kx, ky, stale, dotPx)

            drawCorrelation(correlation, dotPx)
        }

        // Compose-drawn labels. M above, L left, R right.
        Text(
            text = "M",
            color = letterColor,
            fontSize = letterSize,
            modifier = Modifier.offset(
                x = (centerX - 4f).dp,
                y = (centerY - radius - 17f).dp,
            ),
        )
        Text(
            text = lLabel,
            color = letterColor,
            fontSize = letterSize,
            modifier = Modifier.offset(
                x = (centerX - letterOffset - 13f).dp,
                y = (centerY + letterOffset + 1f).dp,
            ),
        )
        Text(
            text = rLabel,
            color = letterColor,
            fontSize = letterSize,
            modifier = Modifier.offset(
                x = (centerX + letterOffset - 3f).dp,
                y = (centerY + letterOffset + 1f).dp,
            ),
        )
        if (stale) {
            Text(
                text = "NO SIGNAL",
                color = Color.Gray.copy(alpha = 0.6f),
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(bottom = 40.dp),
            )
        }
    }
}

/** Faded polyline trail. Older samples are drawn at low alpha, newer ones brighter; every sample
 *  also draws as a dot. The whole trail is dimmed when the signal is stale. */
private fun DrawScope.drawTrail(
    points: List<GonioSample>,
    cx: Float,
    cy: Float,
    r: Float,
    kx: Float,
    ky: Float,
    stale: Boolean,
    dotPx: Float,
) {
    val n = points.size
    if (n == 0) return

    // Pure neon green for the trail.
    val c = Color(0xFF00FF00)

    // Downsample when the buffer is long so we never draw hundreds of dots/frame (cheap on Android).
    val step = maxOf(1, n / 64)

    // Older segments are drawn at low alpha, newer ones brighter; segments too faint to see are skipped.
    val denom = maxOf(n - 1, 1).toFloat()
    // Points are walked in chunks of step. Each chunk shares one alpha, so the cost is about
    // n/step paths per frame.
    var i = 0
    while (i < n - 1) {
        val seg = minOf(i + step, n - 1)
        // Age runs from 0 for the oldest chunk to 1 for the newest. For example, with n = 101, the
        // chunk ending at seg = 10 gets 0.1 and the one ending at 100 gets 1.
        val age = 1f - (n - 1 - seg) / denom            // 0 oldest → 1 newest
        val alpha = age * (if (stale) 0.2f else 0.9f)
        // Chunks at or below 0.02 alpha are skipped, but i still advances so the loop ends.
        if (alpha <= 0.02f) { i = seg; continue }
        val path = Path()
        // Each path starts at the point before the chunk so consecutive chunks join up without
        // gaps; for the first chunk it starts at point 0.
        val prev = project(points[maxOf(i - 1, 0)], cx, cy, r, kx, ky)
        path.moveTo(prev.x, prev.y)
        var k = i
        while (k <= seg) {
            val pt = project(points[k], cx, cy, r, kx, ky)
            path.lineTo(pt.x, pt.y)
            k++
        }
        // The connecting line is drawn at 0.3 of the dot alpha, so the dots dominate and the lines
        // only hint at the motion.
        drawPath(path, color = c.copy(alpha = alpha * 0.3f), style = Stroke(width = dotPx * 0.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        k = i
        while (k <= seg) {
            val pt = project(points[k], cx, cy, r, kx, ky)
            drawCircle(color = c.copy(alpha = alpha), radius = dotPx, center = pt)
            k++
        }
        i = seg
    }
}

private fun project(s: GonioSample, cx: Float, cy: Float, r: Float, kx: Float, ky: Float): Offset {
    // The horizontal position is the side component, the difference of the two channels, rotated
    // 45° so that L and R lie on the diagonal guide lines.
    var px = (s.y - s.x) * kx * r
    // The vertical position is the mid component, the sum of the two channels. It is negated
    // because canvas y grows downward, so in-phase signal plots upward.
    var py = -(s.x + s.y) * ky * r
    // Smoothly compress the radius with tanh so points stay inside the outer ring without clipping.
    val radius = sqrt(px * px + py * py)
    // A sample at the center would make nr zero and tanh(nr)/nr undefined, so it is returned as
    // the center point directly.
    if (radius < 0.0001f) return Offset(cx, cy)
    val nr = radius / r
    // Dividing by nr and scaling both axes keeps the direction and maps the radius to r·tanh(nr),
    // which is always below r. For example, nr = 1 lands at about 0.76r and nr = 3 at about
    // 0.995r, so loud samples crowd toward the outer ring instead of leaving it.
    val scale = tanh(nr) / nr
    px *= scale
    py *= scale
    return Offset(cx + px, cy + py)
}

/** Pearson L/R correlation bar along the bottom: a red–yellow–green–yellow–red gradient across the
 *  -1..1 range, with a thin white tick at the current value. */
private fun DrawScope.drawCorrelation(correlation: Double, px: Float) {
    // The value is clamped so the tick stays within the bar; -1 maps to the left end, 0 to the
    // center and +1 to the right end.
    val c = correlation.coerceIn(-1.0, 1.0).toFloat()
    val h = 4f * px
    val tick = 10f * px
    val inset = 16f * px
    val y = size.height - 20f * px - h
    val w = size.width - inset * 2f

    // Gradient from red at the ends to green in the middle.
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(
                Color(0xFFFF0000),
                Color(0xFFFFFF00),
                Color(0xFF00FF00),
                Color(0xFFFFFF00),
                Color(0xFFFF0000),
            )
        ),
        topLeft = Offset(inset, y),
        size = Size(w, h),
        alpha = 0.55f,
    )

    // Thin white tick at the current value.
    val tx = inset + (w * (c * 0.5f + 0.5f))
    // The tick is centered vertically on the bar; with tick 10 and h 4, it overhangs by 3 px above
    // and 3 px below.
    val ty = y - (tick - h) / 2f
    drawLine(Color.White, Offset(tx, ty), Offset(tx, ty + tick), strokeWidth = 2f * px)
}
