/*
 * Draws a live surround vector meter for an Atmos speaker layout on a Compose Canvas. The chosen
 * AtmosFormat picks one of two speaker tables, with or without LMH/RMH. A LaunchedEffect, re-run
 * on each comm.refreshTick, eases every speaker's RMS and peak readings into two 16-slot state
 * lists. The Canvas turns those eased fractions into endpoints along each speaker's direction and
 * draws ring and height webs as filled or outlined hulls. It also draws red or purple phase lines
 * between fixed anchors when a channel's phase value passes a threshold, and places channel names
 * around the ring; the smoothing lists are indexed by table position, while channel data is read
 * through each speaker's chIndex.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Turns a speaker label into the index passed to prefs.label for its display name; a label missing
 * here is shown as it stands.
 */
private val internalLabelToIndex9 = mapOf(
    "L" to 0, "R" to 1, "C" to 2, "LFE" to 3,
    "LS" to 4, "RS" to 5, "LBS" to 6, "RBS" to 7,
    "LW" to 8, "RW" to 9,
    "LFH" to 10, "RFH" to 11,
    "LMH" to 12, "RMH" to 13,
    "LBH" to 14, "RBH" to 15,
)

/**
 * Fixed geometry for phase lines only, indexed by the a and b fields of each PhaseLink9, so entry
 * order must match the 0..15 numbering used in phaseLinks9; it does not change with the format.
 */
private val speakerPositionsPhase9 = listOf(
    SpeakerPosPhase9("L",   -0.70f,  0.69f, 1.66f),
    SpeakerPosPhase9("R",    0.70f,  0.69f, 1.66f),
    SpeakerPosPhase9("C",    0.00f,  0.90f, 1.166f),
    SpeakerPosPhase9("LFE",  0.00f,  0.00f, 0.00f),
    SpeakerPosPhase9("LS",  -0.90f, -0.25f, 1.21f),
    SpeakerPosPhase9("RS",   0.90f, -0.25f, 1.21f),
    SpeakerPosPhase9("LBS", -0.28f, -0.30f, 1.61f),
    SpeakerPosPhase9("RBS",  0.28f, -0.30f, 1.61f),
    SpeakerPosPhase9("LW",  -0.60f,  0.15f, 1.21f),
    SpeakerPosPhase9("RW",   0.60f,  0.15f, 1.21f),
    SpeakerPosPhase9("LFH", -0.70f,  0.82f, 1.00f),
    SpeakerPosPhase9("RFH",  0.70f,  0.82f, 1.00f),
    SpeakerPosPhase9("LMH", -0.70f,  0.00f, 0.88f),
    SpeakerPosPhase9("RMH",  0.70f,  0.00f, 0.88f),
    SpeakerPosPhase9("LBH", -0.70f, -0.82f, 1.00f),
    SpeakerPosPhase9("RBH",  0.70f, -0.82f, 1.00f),
)

private val connections9 = listOf(
    0 to 1, 0 to 8, 8 to 4, 4 to 6, 6 to 7, 7 to 5, 5 to 9, 9 to 1,
)

/**
 * Indices into the speaker table for the floor ring, with index 3 (LFE) left out. Both tables keep
 * their first ten entries in the same places, so this list works for either format, and drawWeb
 * uses it only to pick which endpoints take part.
 */
private val polygonOrder9 = listOf(0, 2, 1, 9, 5, 7, 6, 4, 8)
/**
 * Guide circle levels, each turned by normalizedFraction against minDb and maxDb into a radius
 * fraction; a level at or below minDb gives a circle of radius 0.
 */
private val guideLevels9 = listOf(-30.0, -10.0, 10.0)

/**
 * F904 and F914 use the 14-speaker table without LMH and RMH; every other format uses the
 * 16-speaker one.
 */
private fun is14ch(fmt: AtmosFormat) = fmt == AtmosFormat.F904 || fmt == AtmosFormat.F914

/**
 * In the 14-speaker table LBH and RBH sit at list positions 12 and 13 but keep chIndex 14 and 15,
 * so list position and channel index differ there; the fourth value is the anchor that scales each
 * endpoint's distance from the centre.
 */
private fun speakerPositions9(fmt: AtmosFormat): List<SpeakerPos9> = if (is14ch(fmt)) listOf(
    SpeakerPos9("L",    -0.60f,  0.65f, 1.30f,  0),
    SpeakerPos9("R",     0.60f,  0.65f, 1.30f,  1),
    SpeakerPos9("C",     0.00f,  0.90f, 1.08f,  2),
    SpeakerPos9("LFE",   0.00f,  0.00f, 0.00f,  3),
    SpeakerPos9("LS",   -0.65f, -0.20f, 1.30f,  4),
    SpeakerPos9("RS",    0.65f, -0.20f, 1.30f,  5),
    SpeakerPos9("LBS",  -3.50f, -4.80f, 1.22f,  6),
    SpeakerPos9("RBS",   3.50f, -4.80f, 1.22f,  7),
    SpeakerPos9("LW",   -0.55f,  0.15f, 0.90f,  8),
    SpeakerPos9("RW",    0.55f,  0.15f, 0.90f,  9),
    SpeakerPos9("LFH",  -0.70f,  0.72f, 0.75f, 10),
    SpeakerPos9("RFH",   0.70f,  0.72f, 0.75f, 11),
    SpeakerPos9("LBH",  -0.70f, -0.72f, 0.75f, 14),
    SpeakerPos9("RBH",   0.70f, -0.72f, 0.75f, 15),
) else listOf(
    SpeakerPos9("L",    -0.60f,  0.65f, 1.30f,  0),
    SpeakerPos9("R",     0.60f,  0.65f, 1.30f,  1),
    SpeakerPos9("C",     0.00f,  0.90f, 1.08f,  2),
    SpeakerPos9("LFE",   0.00f,  0.00f, 0.00f,  3),
    SpeakerPos9("LS",   -0.65f, -0.20f, 1.30f,  4),
    SpeakerPos9("RS",    0.65f, -0.20f, 1.30f,  5),
    SpeakerPos9("LBS",  -3.50f, -4.80f, 1.22f,  6),
    SpeakerPos9("RBS",   3.50f, -4.80f, 1.22f,  7),
    SpeakerPos9("LW",   -0.55f,  0.15f, 0.90f,  8),
    SpeakerPos9("RW",    0.55f,  0.15f, 0.90f,  9),
    SpeakerPos9("LFH",  -0.70f,  0.72f, 0.75f, 10),
    SpeakerPos9("RFH",   0.70f,  0.72f, 0.75f, 11),
    SpeakerPos9("LMH",  -0.70f,  0.00f, 0.72f, 12),
    SpeakerPos9("RMH",   0.70f,  0.00f, 0.72f, 13),
    SpeakerPos9("LBH",  -0.70f, -0.72f, 0.75f, 14),
    SpeakerPos9("RBH",   0.70f, -0.72f, 0.75f, 15),
)

/**
 * Looks indices up by label, so it follows whichever table is passed; if any needed label is
 * missing, the elvis returns end the function with an empty list rather than a partial set.
 */
private fun connectionsH9(fmt: AtmosFormat, positions: List<SpeakerPos9>): List<Pair<Int, Int>> {
    val m = positions.withIndex().associate { it.value.label to it.index }
    return if (is14ch(fmt)) {
        val lfh = m["LFH"] ?: return emptyList(); val rfh = m["RFH"] ?: return emptyList()
        val lbh = m["LBH"] ?: return emptyList(); val rbh = m["RBH"] ?: return emptyList()
        listOf(lfh to rfh, lfh to lbh, rfh to rbh, lbh to rbh)
    } else {
        val lfh = m["LFH"] ?: return emptyList(); val rfh = m["RFH"] ?: return emptyList()
        val lmh = m["LMH"] ?: return emptyList(); val rmh = m["RMH"] ?: return emptyList()
        val lbh = m["LBH"] ?: return emptyList(); val rbh = m["RBH"] ?: return emptyList()
        listOf(lfh to rfh, lfh to lmh, rfh to rmh, lmh to lbh, rmh to rbh, lbh to rbh)
    }
}

/**
 * listOfNotNull drops any label not found, so a table missing one corner yields a shorter outline
 * instead of failing. The order walks the height perimeter: front pair, right side to the back,
 * then the left side forward.
 */
private fun polygonOrderH9(fmt: AtmosFormat, positions: List<SpeakerPos9>): List<Int> {
    val m = positions.withIndex().associate { it.value.label to it.index }
    return if (is14ch(fmt)) listOfNotNull(m["LFH"], m["RFH"], m["RBH"], m["LBH"])
    else listOfNotNull(m["LFH"], m["RFH"], m["RMH"], m["RBH"], m["LBH"], m["LMH"])
}

/**
 * Each PhaseLink9 pairs two indices into speakerPositionsPhase9 with the channel whose phase value
 * drives the line, plus a kind that sets its colour and base alpha. The L–LW link reads channel 15
 * on 14-speaker formats and 13 otherwise.
 */
private fun phaseLinks9(fmt: AtmosFormat): List<PhaseLink9> {
    val hCh = if (is14ch(fmt)) 15 else 13
    val base = mutableListOf(
        PhaseLink9(0, 1, 0, PhaseKind9.NORMAL),
        PhaseLink9(0, 2, 1, PhaseKind9.NORMAL),
        PhaseLink9(2, 1, 2, PhaseKind9.NORMAL),
        PhaseLink9(1, 9, 3, PhaseKind9.NORMAL),
        PhaseLink9(5, 9, 5, PhaseKind9.NORMAL),
        PhaseLink9(5, 7, 7, PhaseKind9.NORMAL),
        PhaseLink9(6, 7, 6, PhaseKind9.NORMAL),
        PhaseLink9(4, 6, 9, PhaseKind9.NORMAL),
        PhaseLink9(4, 8, 11, PhaseKind9.NORMAL),
        PhaseLink9(0, 8, hCh, PhaseKind9.NORMAL),
        PhaseLink9(4, 5, 4, PhaseKind9.SURROUND_CROSS),
        PhaseLink9(8, 9, 8, PhaseKind9.SURROUND_CROSS),
        PhaseLink9(10, 11, 10, PhaseKind9.HEIGHT),
        PhaseLink9(14, 15, 14, PhaseKind9.HEIGHT),
    )
    // Mid-height link only exists on formats with LMH/RMH
    if (!is14ch(fmt)) base.add(PhaseLink9(12, 13, 12, PhaseKind9.HEIGHT))
    return base
}

/**
 * Maps value linearly from min..max onto 0..1, clamps outside that range and gives 0 for NaN; for
 * min -20, max 20 and value 10 the result is 30/40 = 0.75. When min equals max, the first two
 * branches catch every value, so the division is never reached with zero.
 */
private fun normalizedFraction(min: Double, max: Double, value: Double): Double {
    if (value.isNaN()) return 0.0
    return when {
        value <= min -> 0.0
        value >= max -> 1.0
        else -> (value - min) / (max - min)
    }
}

@Composable
fun SurroundVectorViewGenericAtmos9(
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val prefs = AppPreferences.shared
    val comm = MeterSerialComm
    val fmt = prefs.atmosFormat
    // The tables and everything derived from them are rebuilt only when fmt changes.
    val speakers = remember(fmt) { speakerPositions9(fmt) }
    val connections  = remember(fmt, speakers) { connectionsH9(fmt, speakers) }
    val pOrderH      = remember(fmt, speakers) { polygonOrderH9(fmt, speakers) }
    val phaseLinks   = remember(fmt) { phaseLinks9(fmt) }

    val heightLabels = setOf("LFH", "RFH", "LBH", "RBH")
    val midLabels    = setOf("LMH", "RMH")

    // Only LFE and the four corner heights are left out, so LMH and RMH, when present, count
    // toward the ring average below.
    val ringIndices   = remember(speakers) { speakers.indices.filter { i -> speakers[i].label != "LFE" && speakers[i].label !in heightLabels } }
    val heightIndices = remember(speakers) { speakers.indices.filter { i -> speakers[i].label in heightLabels } }
    // Each list holds one eased 0..1 level per speaker table position and is reset to zeros when
    // the format changes; 16 slots cover the larger table.
    val smoothed     = remember(fmt) { mutableStateListOf(*Array(16) { 0f }) }
    val smoothedPeak = remember(fmt) { mutableStateListOf(*Array(16) { 0f }) }

    val meter = prefs.meterSlabels
    // Range bounds in the meter's own scale; every level and guide circle is normalised against
    // them.
    val minDb = meter.fromDbu(-20.0)
    val maxDb = meter.fromDbu(20.0)

    // Runs once per refreshTick change, so each easing step below happens per tick, not per frame.
    LaunchedEffect(comm.refreshTick, fmt) {
        for (i in speakers.indices) {
            val pos = speakers[i]
            // LFE has no web point, and a chIndex beyond the channels list would throw, so both
            // are skipped and keep their old smoothed value.
            if (pos.label == "LFE" || pos.chIndex >= comm.channels.size || i >= smoothed.size) continue
            val ch = comm.channels[pos.chIndex]
            val f  = normalizedFraction(minDb, maxDb, prefs.meterSlabels.fromDbfs(ch.volrms)).toFloat()
            // A rising level moves 60% of the gap per tick and a falling one 12%: from 0.2 towards
            // 0.8 the value becomes 0.56, and from 0.8 towards 0.2 it becomes 0.728. Since f is
            // clamped to 0..1 and the factor is below 1, smoothed stays in 0..1.
            smoothed[i]     += (f - smoothed[i]) * if (f > smoothed[i]) 0.60f else 0.12f
            val fp = normalizedFraction(minDb, maxDb, prefs.meterSlabels.fromDbfs(ch.peako)).toFloat()
            // Peaks follow faster, at 90% per tick upward and 30% downward.
            smoothedPeak[i] += (fp - smoothedPeak[i]) * if (fp > smoothedPeak[i]) 0.90f else 0.30f
        }
    }

    val textMeasurer = rememberTextMeasurer()

    Canvas(meterAnchor(modifier.fillMaxSize().background(Color.Black), layoutId = 21, scope = scope)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val radius = minOf(size.width, size.height) * 0.42f

        // Background
        drawCircle(Color.White.copy(alpha = 0.4f), radius, center, style = Stroke(width = 1f))
        for (level in guideLevels9) {
            val f = normalizedFraction(minDb, maxDb, level).toFloat()
            drawCircle(Color.White.copy(alpha = 0.5f), radius * f, center, style = Stroke(width = 0.7f))
        }

        val fillWeb   = !prefs.vectorLines
        // ALL draws both webs; PEAK alone raises the peak web to 0.90 alpha, otherwise it is kept
        // at 0.18 under the average web.
        val peakWeb   = prefs.meterOption == MeterOption.ALL || prefs.meterOption == MeterOption.PEAK
        val avgWeb    = prefs.meterOption == MeterOption.ALL || prefs.meterOption == MeterOption.AVERAGE
        val soloPeak  = prefs.meterOption == MeterOption.PEAK

        val avgPts      = computeEndpoints(speakers, comm, smoothed, smoothedPeak, heightLabels, midLabels, radius, center, peak = false)
        val peakPts     = computeEndpoints(speakers, comm, smoothed, smoothedPeak, heightLabels, midLabels, radius, center, peak = true)

        // Means of the eased levels over the ring and height sets, used to brighten each average
        // web as it grows.
        val ringAvg   = if (ringIndices.isEmpty())   0f else ringIndices.map   { smoothed[it] }.sum() / ringIndices.size
        val heightAvg = if (heightIndices.isEmpty()) 0f else heightIndices.map { smoothed[it] }.sum() / heightIndices.size
        // ringAvg is 0..1, so ring alpha runs from 0.60 and is held at 1 from a ringAvg of about
        // 0.53, before drawWeb multiplies it by the colour alpha.
        val ringAlpha   = (0.60f + ringAvg   * 0.75f).coerceAtMost(1f)
        // Needs no clamp: heightAvg stays in 0..1, so this alpha runs from 0.20 to 0.75.
        val heightAlpha = (0.20f + heightAvg * 0.55f)

        // Peak webs are drawn first so the average webs land on top.
        if (peakWeb) {
            drawWeb(this, center, peakPts, polygonOrder9, Color.Green, if (soloPeak) 0.90f else 0.18f, fillWeb, stroke = true)
            drawWeb(this, center, peakPts, pOrderH,       Color.Cyan,  if (soloPeak) 0.90f else 0.18f, fillWeb, stroke = true)
        }
        if (avgWeb) {
            drawWeb(this, center, avgPts, polygonOrder9, Color.Green,  ringAlpha,   fillWeb, stroke = true)
            drawWeb(this, center, avgPts, pOrderH,       Color.Blue,   heightAlpha, fillWeb, stroke = true)
        }

        // Phase links
        if (prefs.showVectorPhase) {
            for (link in phaseLinks) {
                // Endpoints come from the fixed phase table at full anchor distance, not from
                // current levels; an index that maps to LFE or lies past the table skips the link.
                val p1 = speakerAnchor(center, radius, link.a) ?: continue
                val p2 = speakerAnchor(center, radius, link.b) ?: continue
                if (link.chIndex >= comm.channels.size) continue
                // A line shows only when phase is below 0, which happens when the channel value is
                // above 212.5 (255 / 1.2). At 255 the result is 1 - 1.2 = -0.2, giving mag 0.2,
                // stroke width 2.6 and alpha 0.86, or 0.36 for a surround cross link.
                val phase = 1.0 - comm.channels[link.chIndex].phase / 255.0 * 1.2
                if (phase >= 0) continue
                val mag = (-phase).coerceIn(0.0, 1.0)
                val color = when (link.kind) {
                    PhaseKind9.HEIGHT -> Color(0xFF800080).copy(alpha = 0.5f)
                    else              -> Color.Red
                }
                val alpha = ((if (link.kind == PhaseKind9.SURROUND_CROSS) 0.30 else 0.80) + mag * 0.30)
                    .toFloat().coerceIn(0f, 1f)
                drawLine(color.copy(alpha = alpha), p1, p2, strokeWidth = (2.0 + mag * 3.0).toFloat(), cap = StrokeCap.Round)
            }
        }

        // Channel names
        if (prefs.showChaName) {
            for (i in speakers.indices) {
                val pos = speakers[i]
                if (pos.label == "LFE" || pos.chIndex >= comm.channels.size) continue
                val isH = pos.label in heightLabels
                val isM = pos.label in midLabels
                val isHeightOrMid = isH || isM
                // Per-label factors move each name along its direction; a height name sits at 0.65
                // and a mid-height name at 0.50 of the usual distance, so both land inside the
                // outer circle.
                val normScale = (if (pos.label == "C") 0.92f else 1.0f) *
                    (if (pos.label == "L" || pos.label == "R") 1.20f else 1.0f) *
                    (if (pos.label == "LS" || pos.label == "RS") 0.98f else 1.0f) *
                    (if (pos.label == "LBS" || pos.label == "RBS") 1.10f else 1.0f) *
                    (if (pos.label == "LW" || pos.label == "RW") 0.98f else 1.0f) *
                    (if (isH) 0.65f else 1.0f) *
                    (if (isM) 0.50f else 1.0f)
                val dir = unitVector(pos.x, pos.y)
                val offset = 1.12f
                // Screen y grows downward, so y is subtracted to put positions with positive y
                // above the centre.
                val labelPos = Offset(
                    center.x + dir.x * radius * normScale * offset,
                    center.y - dir.y * radius * normScale * offset,
                )
                val channelIdx = internalLabelToIndex9[pos.label]
                // Falls back to the raw label when the label has no index or prefs.label gives
                // null.
                val displayName = channelIdx?.let { prefs.label(it) } ?: pos.label
                val textLayout = textMeasurer.measure(
                    text = displayName,
                    style = TextStyle(
                        color = if (isHeightOrMid) Color.Cyan else Color.Green,
                        fontSize = prefs.textSize.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                )
                // Subtracting half the measured size centres the text on labelPos.
                drawText(textLayout, topLeft = Offset(labelPos.x - textLayout.size.width / 2f, labelPos.y - textLayout.size.height / 2f))
            }
        }
    }
}

/**
 * Returns one entry per speaker table position, so the result can be indexed by the same positions
 * as polygonOrder9 and pOrderH. An entry is null, meaning no point is drawn, for LFE, for an
 * out-of-range channel or for a level under threshold.
 */
private fun computeEndpoints(
    speakers: List<SpeakerPos9>,
    comm: MeterSerialComm,
    smoothed: List<Float>,
    smoothedPeak: List<Float>,
    heightLabels: Set<String>,
    midLabels: Set<String>,
    radius: Float,
    center: Offset,
    peak: Boolean,
    threshold: Float = 0.01f,
): List<Offset?> = speakers.mapIndexed { i, pos ->
    if (pos.chIndex >= comm.channels.size || pos.label == "LFE") return@mapIndexed null
    if (i >= smoothed.size || i >= smoothedPeak.size) return@mapIndexed null
    var f = if (peak) smoothedPeak[i] else smoothed[i]
    if (f < threshold) return@mapIndexed null
    // Per-label gains shape the web; the scaled value can exceed 1, so points may fall outside the
    // outer circle.
    when (pos.label) {
        "L", "R"   -> f *= 1.062f
        "C"        -> f *= 0.92f
    }
    if (pos.label in heightLabels) f *= 1.15f
    if (pos.label in midLabels)    f *= 0.90f
    if (pos.label == "LS" || pos.label == "RS") f *= 0.80f
    if (pos.label == "LW" || pos.label == "RW") f *= 1.15f
    if (pos.label == "LBS" || pos.label == "RBS") f *= 1.30f
    val dir = unitVector(pos.x, pos.y)
    // Worked case: L at an average level of 0.5 gives 0.5 × 1.062 = 0.531, then × anchor 1.30 ×
    // expand 1.30 ≈ 0.897 of the radius from the centre.
    val expand = if (peak) 1.10f else 1.30f
    Offset(
        center.x + dir.x * radius * f * pos.anchor * expand,
        center.y - dir.y * radius * f * pos.anchor * expand,
    )
}

private fun drawWeb(
    scope: DrawScope,
    center: Offset,
    points: List<Offset?>,
    order: List<Int>,
    color: Color,
    alpha: Float,
    fill: Boolean,
    stroke: Boolean,
) {
    // getOrNull yields null both for an index past the list and for a null endpoint, and
    // mapNotNull drops either, so order only chooses which speakers take part.
    val pts = order.mapNotNull { points.getOrNull(it) }
    if (pts.isEmpty()) return
    // A single live speaker cannot form a shape, so it is shown as a 3 px line from the centre.
    if (pts.size == 1) {
        scope.drawLine(color.copy(alpha = color.alpha * alpha), center, pts[0], strokeWidth = 3f, cap = StrokeCap.Round)
        return
    }
    // The path follows the vertex order convexHull returns for the centre plus the points, not the
    // order given by order. Adding the centre turns two points into a triangle, and fewer than
    // three hull points draws nothing.
    val hull = convexHull(listOf(center) + pts)
    if (hull.size < 3) return
    val path = Path().apply {
        moveTo(hull[0].x, hull[0].y)
        for (k in 1 until hull.size) lineTo(hull[k].x, hull[k].y)
        close()
    }
    // The passed alpha multiplies the colour's own alpha, and the fill and the outline use the
    // same colour.
    if (fill)   scope.drawPath(path, color.copy(alpha = color.alpha * alpha))
    if (stroke) scope.drawPath(path, color.copy(alpha = color.alpha * alpha), style = Stroke(width = 1.2f))
}

private fun speakerAnchor(center: Offset, radius: Float, index: Int): Offset? {
    // Out-of-range indices and LFE have no anchor, which makes the caller skip that phase link.
    if (index >= speakerPositionsPhase9.size) return null
    val p = speakerPositionsPhase9[index]
    if (p.label == "LFE") return null
    val dir = unitVector(p.x, p.y)
    return Offset(center.x + dir.x * radius * p.anchor, center.y - dir.y * radius * p.anchor)
}
