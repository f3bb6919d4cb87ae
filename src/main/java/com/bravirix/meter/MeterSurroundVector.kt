/*
 * Draws a live surround or Atmos level "vector" display on a Compose Canvas, one ray per speaker,
 * with each ray's length following that channel's level. A LaunchedEffect keyed on
 * comm.refreshTick turns each channel's RMS and peak readings into smoothed 0..1 fractions and
 * stores them in two 16-slot snapshot lists. The Canvas reads those lists and computeEndpoints
 * places one point per speaker along its direction. The points are joined into convex-hull webs:
 * green for the main speakers, and cyan or blue for the height speakers in ATMOS. Optional red or
 * purple phase lines and channel labels are drawn on top; the layout tables are remembered and
 * rebuilt only when layout or atmosFormat changes.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import kotlin.math.abs
import kotlin.math.sqrt

// Mapeia label (layout) → índice interno do canal
private val internalLabelToIndex: Map<String, Int> = mapOf(
    "L" to 0, "R" to 1, "C" to 2, "LFE" to 3,
    "LS" to 4, "RS" to 5, "LBS" to 6, "RBS" to 7,
    "LFH" to 10, "RFH" to 11, "LBH" to 14, "RBH" to 15
)

/**
 * Positions 8, 9, 11 and 10 in the ATMOS speaker list are LFH, RFH, RBH and LBH. drawWeb takes a
 * convex hull, so this order only chooses which endpoints join the height web, not how they are
 * connected.
 */
private val polygonOrderH = listOf(8, 9, 11, 10)
/**
 * Guide circle levels, normalised with the same minDb/maxDb as the meters; values outside that
 * range clamp to the centre or the outer circle.
 */
private val guideLevels = listOf(-30.0, -10.0, 10.0)

/**
 * Each entry holds a label, a direction (x, y), an anchor (the ray length as a multiple of scale)
 * and an index into comm.channels. Only the direction of x, y matters because unitVector
 * normalises it: LS (-3.70, -5.25) becomes about (-0.576, -0.817).
 */
private fun speakerPositions(layout: VectorLayoutMode, atmosFormat: AtmosFormat): List<SpeakerPos> {
    // With one height pair, LBH and RBH read channels 10 and 11, the same channels as LFH and RFH;
    // with two pairs they read 14 and 15.
    val backHeightCh = if (atmosFormat.heightPairs == 1) 10 else 14
    return when (layout) {
        VectorLayoutMode.SURROUND5_1 -> listOf(
            SpeakerPos("L", -0.60f, 0.65f, 1.30f, 0),
            SpeakerPos("R", 0.60f, 0.65f, 1.30f, 1),
            SpeakerPos("C", 0.0f, 0.9f, 1.08f, 2),
            SpeakerPos("LFE", 0.0f, 0.0f, 0.0f, 3),
            SpeakerPos("LS", -3.70f, -5.25f, 1.22f, 4),
            SpeakerPos("RS", 3.70f, -5.25f, 1.22f, 5)
        )
        VectorLayoutMode.SURROUND7_1 -> listOf(
            SpeakerPos("L", -0.60f, 0.65f, 1.30f, 0),
            SpeakerPos("R", 0.60f, 0.65f, 1.30f, 1),
            SpeakerPos("C", 0.0f, 0.9f, 1.08f, 2),
            SpeakerPos("LFE", 0.0f, 0.0f, 0.0f, 3),
            SpeakerPos("LS", -0.90f, -0.10f, 1.0f, 4),
            SpeakerPos("RS", 0.90f, -0.10f, 1.0f, 5),
            SpeakerPos("LBS", -3.50f, -4.8f, 1.22f, 6),
            SpeakerPos("RBS", 3.50f, -4.8f, 1.22f, 7)
        )
        VectorLayoutMode.ATMOS -> listOf(
            SpeakerPos("L", -0.60f, 0.65f, 1.30f, 0),
            SpeakerPos("R", 0.60f, 0.65f, 1.30f, 1),
            SpeakerPos("C", 0.0f, 0.9f, 1.08f, 2),
            SpeakerPos("LFE", 0.0f, 0.0f, 0.0f, 3),
            SpeakerPos("LS", -0.90f, -0.10f, 1.0f, 4),
            SpeakerPos("RS", 0.90f, -0.10f, 1.0f, 5),
            SpeakerPos("LBS", -3.50f, -4.8f, 1.22f, 6),
            SpeakerPos("RBS", 3.50f, -4.8f, 1.22f, 7),
            SpeakerPos("LFH", -0.7f, 0.72f, 0.75f, 10),
            SpeakerPos("RFH", 0.7f, 0.72f, 0.75f, 11),
            SpeakerPos("LBH", -0.7f, -0.72f, 0.75f, backHeightCh),
            SpeakerPos("RBH", 0.7f, -0.72f, 0.75f, backHeightCh+1)
        )
    }
}

/**
 * Second position table, used only to anchor phase lines; phaseLinks refers to positions in this
 * list, and the LFE entry is skipped by speakerAnchor.
 */
private fun speakerPositionsPhase(layout: VectorLayoutMode): List<SpeakerPosPhase> {
    return when (layout) {
        VectorLayoutMode.SURROUND5_1 -> listOf(
            SpeakerPosPhase("L", -0.700f, 0.700f, 1.650f),
            SpeakerPosPhase("R", 0.700f, 0.700f, 1.650f),
            SpeakerPosPhase("C", 0.0f, 0.9f, 1.166f),
            SpeakerPosPhase("LFE", 0.0f, 0.0f, 0.0f),
            SpeakerPosPhase("LS", -0.700f, -0.700f, 1.650f),
            SpeakerPosPhase("RS", 0.700f, -0.700f, 1.650f)
        )
        VectorLayoutMode.SURROUND7_1, VectorLayoutMode.ATMOS -> {
            val base = listOf(
                SpeakerPosPhase("L", -0.700f, 0.690f, 1.660f),
                SpeakerPosPhase("R", 0.700f, 0.690f, 1.660f),
                SpeakerPosPhase("C", 0.0f, 0.9f, 1.1f),
                SpeakerPosPhase("LFE", 0.0f, 0.0f, 0.0f),
                SpeakerPosPhase("LS", -0.900f, -0.100f, 1.185f),
                SpeakerPosPhase("RS", 0.900f, -0.100f, 1.185f),
                SpeakerPosPhase("LBS", -0.280f, -0.300f, 1.610f),
                SpeakerPosPhase("RBS", 0.280f, -0.300f, 1.610f)
            )
            if (layout == VectorLayoutMode.ATMOS) {
                base + listOf(
                    SpeakerPosPhase("LFH", -0.700f, 0.80f, 1.0f),
                    SpeakerPosPhase("RFH", 0.700f, 0.80f, 1.0f),
                    SpeakerPosPhase("LBH", -0.700f, -0.80f, 1.0f),
                    SpeakerPosPhase("RBH", 0.700f, -0.80f, 1.0f)
                )
            } else base
        }
    }
}

private fun connections(layout: VectorLayoutMode): List<Pair<Int, Int>> = when (layout) {
    VectorLayoutMode.SURROUND5_1 -> listOf(0 to 1, 0 to 4, 1 to 5, 5 to 4)
    VectorLayoutMode.SURROUND7_1, VectorLayoutMode.ATMOS -> listOf(0 to 1, 0 to 4, 1 to 5, 5 to 7, 7 to 6, 6 to 4)
}

/**
 * Positions in the speaker list running L, C, R, RS, (RBS, LBS), LS, leaving out LFE at position
 * 3; the hull in drawWeb fixes the final outline.
 */
private fun polygonOrder(layout: VectorLayoutMode): List<Int> = when (layout) {
    VectorLayoutMode.SURROUND5_1 -> listOf(0, 2, 1, 5, 4)
    VectorLayoutMode.SURROUND7_1, VectorLayoutMode.ATMOS -> listOf(0, 2, 1, 5, 7, 6, 4)
}

/**
 * Each link joins two positions of the phase table, names the comm.channels entry whose phase
 * drives the line, and has a kind that sets its colour and base alpha.
 */
private fun phaseLinks(layout: VectorLayoutMode): List<PhaseLink> = when (layout) {
    VectorLayoutMode.SURROUND5_1 -> listOf(
        PhaseLink(0, 1, 0, PhaseKind.NORMAL),
        PhaseLink(0, 2, 1, PhaseKind.NORMAL),
        PhaseLink(2, 1, 2, PhaseKind.NORMAL),
        PhaseLink(0, 4, 5, PhaseKind.NORMAL),
        PhaseLink(1, 5, 3, PhaseKind.NORMAL),
        PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS)
    )
    VectorLayoutMode.SURROUND7_1 -> listOf(
        PhaseLink(0, 1, 0, PhaseKind.NORMAL),
        PhaseLink(0, 2, 15, PhaseKind.NORMAL),
        PhaseLink(2, 1, 15, PhaseKind.NORMAL),
        PhaseLink(0, 4, 7, PhaseKind.NORMAL),
        PhaseLink(1, 5, 1, PhaseKind.NORMAL),
        PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS),
        PhaseLink(4, 6, 5, PhaseKind.NORMAL),
        PhaseLink(5, 7, 3, PhaseKind.NORMAL),
        PhaseLink(6, 7, 6, PhaseKind.NORMAL)
    )
    VectorLayoutMode.ATMOS -> listOf(
        PhaseLink(0, 1, 0, PhaseKind.NORMAL),
        PhaseLink(0, 2, 1, PhaseKind.NORMAL),
        PhaseLink(2, 1, 2, PhaseKind.NORMAL),
        PhaseLink(4, 0, 11, PhaseKind.NORMAL),
        PhaseLink(1, 5, 3, PhaseKind.NORMAL),
        PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS),
        PhaseLink(4, 6, 7, PhaseKind.NORMAL),
        PhaseLink(5, 7, 5, PhaseKind.NORMAL),
        PhaseLink(6, 7, 6, PhaseKind.NORMAL),
        PhaseLink(8, 9, 10, PhaseKind.HEIGHT),
        PhaseLink(10, 11, 14, PhaseKind.HEIGHT)
    )
}

/**
 * Normalises (x, y) to length 1, so (3, 4) gives (0.6, 0.8); a zero vector falls back to (0, 1),
 * which the caller draws straight up.
 */
fun unitVector(x: Float, y: Float): Offset {
    val length = sqrt(x * x + y * y)
    if (length > 0.0f) return Offset(x / length, y / length)
    return Offset(0.0f, 1.0f)
}

// Casco convexo (varredura de Graham) a partir do ponto de menor y (e menor x)
fun convexHull(points: List<Offset>): List<Offset> {
    // With fewer than three points no hull can form, so the input comes back as is.
    if (points.size < 3) return points
    // The pivot is the point with the lowest y, ties broken by lowest x; the `!!` cannot fail
    // because the list has at least three points here.
    val pivot = points.minWithOrNull(compareBy({ it.y }, { it.x }))!!
    // Every copy of the pivot is removed. The rest are sorted by angle around it: a positive cross
    // product puts p1 first, and collinear points go nearest first.
    val sorted = points.filter { it != pivot }.sortedWith { p1, p2 ->
        val cross = (p1.x - pivot.x) * (p2.y - pivot.y) - (p1.y - pivot.y) * (p2.x - pivot.x)
        if (abs(cross) > 1e-10f) {
            if (cross > 0.0f) -1 else 1
        } else {
            val d1 = (p1.x - pivot.x) * (p1.x - pivot.x) + (p1.y - pivot.y) * (p1.y - pivot.y)
            val d2 = (p2.x - pivot.x) * (p2.x - pivot.x) + (p2.y - pivot.y) * (p2.y - pivot.y)
            d1.compareTo(d2)
        }
    }
    val hull = ArrayList<Offset>()
    hull.add(pivot)
    for (p in sorted) {
        while (hull.size >= 2) {
            val a = hull[hull.size - 2]
            val b = hull[hull.size - 1]
            // Pops the last hull point while a, b, p make a non-positive turn, so interior and
            // collinear points drop out. Example: pivot (0,0) with (2,0), (1,0.5), (1,1) sorts as
            // (2,0), (1,0.5), (1,1); (1,0.5) is popped when (1,1) arrives, leaving (0,0), (2,0),
            // (1,1).
            val cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
            if (!(cross <= 0.0f)) break
            hull.removeAt(hull.size - 1)
        }
        hull.add(p)
    }
    return hull
}

/**
 * Maps value linearly onto 0..1 between low and high: low 0, high 40, value 10 gives 0.25. NaN
 * gives 0, and the two clamps run before the division, so low == high never divides by zero.
 */
private fun normalizedFraction(low: Double, high: Double, value: Double): Double {
    if (value.isNaN()) return 0.0
    if (value <= low) return 0.0
    if (value >= high) return 1.0
    return (value - low) / (high - low)
}

/**
 * Returns one entry per speaker position, indexed like positions. An entry is null for LFE, for
 * positions at or past the channel count, or when the chosen fraction is below
 * minFractionForTrail.
 */
private fun computeEndpoints(
    positions: List<SpeakerPos>,
    comm: MeterSerialComm,
    smoothedPeakFractions: SnapshotStateList<Float>,
    smoothedFractions: SnapshotStateList<Float>,
    layout: VectorLayoutMode,
    heightLabels: Set<String>,
    scale: Float,
    center: Offset,
    peak: Boolean,
    minFractionForTrail: Float = 0.010f
): List<Offset?> {
    return positions.mapIndexed { i, sp ->
        if (i >= comm.channels.size || sp.label == "LFE") return@mapIndexed null
        val basePeak = if (i < smoothedPeakFractions.size) smoothedPeakFractions[i] else 0.0f
        val baseAvg = if (i < smoothedFractions.size) smoothedFractions[i] else 0.0f
        val activeFraction = if (peak) basePeak else baseAvg
        if (activeFraction < minFractionForTrail) return@mapIndexed null

        var f = activeFraction
        
        // Drawing compensations
        if (sp.label == "L" || sp.label == "R") f *= 1.028f
        if (sp.label == "C") f *= 0.920f
        if (layout == VectorLayoutMode.SURROUND5_1 && (sp.label == "LS" || sp.label == "RS")) f *= 0.960f
        if (heightLabels.contains(sp.label)) f *= 1.150f

        val dir = unitVector(sp.x, sp.y)
        val radius = scale * f * sp.anchor
        val finalRadius = if (peak) radius * 1.100f else radius * 1.300f
        
        // y is subtracted because screen y grows downward, so positive y in the tables points up,
        // toward the front.
        Offset(center.x + dir.x * finalRadius, center.y - dir.y * finalRadius)
    }
}

private fun drawWeb(
    scope: DrawScope,
    center: Offset,
    points: List<Offset?>,
    indices: List<Int>,
    color: Color,
    alpha: Float,
    fillEnabled: Boolean,
    lineEnabled: Boolean
) {
    // indices choose which endpoints belong to this web; null endpoints (silent, LFE or missing
    // channels) and out-of-range indices drop out.
    val validPoints = indices.mapNotNull { points.getOrNull(it) }
    if (validPoints.isEmpty()) return

    // With only one live speaker there is no area to fill, so a 3 px line from the centre to that
    // point stands in for the web.
    if (validPoints.size == 1) {
        val edgePoint = validPoints[0]
        scope.drawLine(color = color.copy(alpha = alpha * color.alpha), start = center, end = edgePoint, strokeWidth = 3f, cap = StrokeCap.Round)
        return
    }

    // The centre is always added to the outline, so one-sided activity, such as two adjacent
    // speakers, still gives a triangle anchored at the middle.
    val outline = listOf(center) + validPoints
    val hullPoints = convexHull(outline)
    // Fewer than three hull points means every point lies on one line, so nothing is drawn.
    if (hullPoints.size < 3) return

    val path = Path()
    path.moveTo(hullPoints[0].x, hullPoints[0].y)
    for (i in 1 until hullPoints.size) {
        path.lineTo(hullPoints[i].x, hullPoints[i].y)
    }
    path.close()

    if (fillEnabled) {
        // The alpha passed in is multiplied by the colour's own alpha for both fill and outline.
        scope.drawPath(path = path, color = color.copy(alpha = alpha * color.alpha))
    }
    if (lineEnabled) {
        scope.drawPath(path = path, color = color.copy(alpha = alpha * color.alpha), style = Stroke(width = 1.2f))
    }
}


/**
 * Gives a speaker's fixed anchor point at full anchor length, independent of level; it returns
 * null past the end of the table or for LFE, and the caller then skips that link.
 */
private fun speakerAnchor(phaseSpeakers: List<SpeakerPosPhase>, center: Offset, scale: Float, index: Int): Offset? {
    if (index >= phaseSpeakers.size) return null
    val sp = phaseSpeakers[index]
    if (sp.label == "LFE") return null
    val dir = unitVector(sp.x, sp.y)
    return Offset(center.x + dir.x * scale * sp.anchor, center.y - dir.y * scale * sp.anchor)
}

@Composable
fun SurroundVectorViewGeneric(
    layout: VectorLayoutMode,
    modifier: Modifier = Modifier,
    anchorScope: MeterAnchorScope? = null
) {
    val prefs = AppPreferences.shared
    val comm = MeterSerialComm
    val atmosFormat = prefs.atmosFormat
    val speakers = remember(layout, atmosFormat) { speakerPositions(layout, atmosFormat) }
    val phaseSpeakers = remember(layout) { speakerPositionsPhase(layout) }
    val webConnections = remember(layout) { connections(layout) }
    val polygon = remember(layout) { polygonOrder(layout) }
    val phaseLinksState = remember(layout) { phaseLinks(layout) }
    // With one height pair only the front heights count as height speakers, so LBH and RBH fall
    // into normalIndices and are later skipped when labels are drawn.
    val heightLabels = remember(atmosFormat) {
        if (atmosFormat.heightPairs == 1) setOf("LFH", "RFH") else setOf("LFH", "RFH", "LBH", "RBH")
    }
    val normalIndices = remember(speakers, heightLabels) { speakers.indices.filter { speakers[it].label != "LFE" && !heightLabels.contains(speakers[it].label) } }
    val heightIndices = remember(speakers, heightLabels) { speakers.indices.filter { heightLabels.contains(speakers[it].label) } }
    // Sixteen slots indexed by speaker position (not channel index), zeroed again whenever layout
    // changes; writes to these snapshot lists trigger a Canvas redraw.
    val smoothedFractions = remember(layout) { mutableStateListOf<Float>().apply { repeat(16) { add(0.0f) } } }
    val smoothedPeakFractions = remember(layout) { mutableStateListOf<Float>().apply { repeat(16) { add(0.0f) } } }

    // Both bounds and every level go through meterSlabels, so the normalisation works in whatever
    // scale that conversion produces.
    val minDb = prefs.meterSlabels.fromDbu(-20.0)
    val maxDb = prefs.meterSlabels.fromDbu(20.0)
    val textMeasurer = rememberTextMeasurer()

    // Smoothing updated on every refreshTick change
    LaunchedEffect(comm.refreshTick, layout) {
        // One-pole smoothing with separate rise and fall rates. Example: average at 0.2 with
        // target 0.7 rises by 0.5 × 0.60 to 0.5; with target 0 it then falls by 0.5 × 0.12 to
        // 0.44. Peak moves by 0.90 going up and 0.30 going down.
        val avgAttack = 0.60f
        val avgRelease = 0.12f
        val peakAttack = 0.90f
        val peakRelease = 0.30f
        for (i in speakers.indices) {
            // Skips speakers whose channel is beyond the channel list, and positions beyond the 16
            // smoothing slots, so a short channel list never indexes out of range.
            if (speakers[i].chIndex >= comm.channels.size || i >= smoothedFractions.size) continue
            val sp = speakers[i]
            // LFE is never smoothed, so its slot stays at 0.
            if (sp.label == "LFE") continue
            val data = comm.channels[sp.chIndex]
            
            val targetFraction = normalizedFraction(minDb, maxDb, prefs.meterSlabels.fromDbfs(data.volrms)).toFloat()
            if (targetFraction > smoothedFractions[i]) smoothedFractions[i] += (targetFraction - smoothedFractions[i]) * avgAttack
            else smoothedFractions[i] += (targetFraction - smoothedFractions[i]) * avgRelease
            
            val targetPeak = normalizedFraction(minDb, maxDb, prefs.meterSlabels.fromDbfs(data.peako)).toFloat()
            if (targetPeak > smoothedPeakFractions[i]) smoothedPeakFractions[i] += (targetPeak - smoothedPeakFractions[i]) * peakAttack
            else smoothedPeakFractions[i] += (targetPeak - smoothedPeakFractions[i]) * peakRelease
        }
    }

    Canvas(modifier = modifier
        .fillMaxSize()
        .background(Color.Black)
        .meterAnchor(21, anchorScope)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // The outer circle takes 42% of the shorter side: an 800×600 canvas gives 252 px. Anchors
        // above 1, such as L at 1.30, can carry a ray past that circle.
        val scale = minOf(size.width, size.height) * 0.42f

        // Grid
        drawCircle(color = Color.White.copy(alpha = 0.4f), radius = scale, center = center, style = Stroke(width = 1f))
        guideLevels.forEach { guideDb ->
            val f = normalizedFraction(minDb, maxDb, guideDb).toFloat()
            drawCircle(color = Color.White.copy(alpha = 0.5f), radius = scale * f, center = center, style = Stroke(width = 0.7f))
        }

        val drawAsLines = prefs.vectorLines
        // ALL draws both webs, PEAK only the peak web and AVERAGE only the average web. The peak
        // web is drawn at 0.9 alpha when shown alone and as a faint 0.18 layer otherwise.
        val showPeak = prefs.meterOption == MeterOption.ALL || prefs.meterOption == MeterOption.PEAK
        val showAverage = prefs.meterOption == MeterOption.ALL || prefs.meterOption == MeterOption.AVERAGE
        val peakOnly = prefs.meterOption == MeterOption.PEAK

        val averagePoints = computeEndpoints(speakers, comm, smoothedPeakFractions, smoothedFractions, layout, heightLabels, scale, center, peak = false)
        val peakPoints = computeEndpoints(speakers, comm, smoothedPeakFractions, smoothedFractions, layout, heightLabels, scale, center, peak = true)

        // Mean smoothed level over non-LFE, non-height speakers; raises the average web alpha from
        // 0.60, reaching the full 1.0 at a mean level of about 0.53.
        val avgLevel = if (normalIndices.isNotEmpty()) normalIndices.map { smoothedFractions[it] }.sum() / normalIndices.size else 0.0f
        // alphaH is not capped. Smoothed fractions stay within 0..1 because targets are clamped
        // and each step moves only part of the way toward them, so alphaH stays within 0.20..0.75.
        val avgLevelH = if (heightIndices.isNotEmpty()) heightIndices.map { smoothedFractions[it] }.sum() / heightIndices.size else 0.0f
        val alphaAverage = (0.60f + (avgLevel * 0.75f)).coerceAtMost(1f)
        val alphaH = 0.20f + (avgLevelH * 0.55f)

        // Peak is drawn first so the average web paints over it; vectorLines turns off the fill,
        // but the outline is always drawn.
        if (showPeak) {
            drawWeb(this, center, peakPoints, polygon, Color.Green, if (peakOnly) 0.9f else 0.18f, !drawAsLines, true)
            if (layout == VectorLayoutMode.ATMOS) {
                drawWeb(this, center, peakPoints, polygonOrderH, Color.Cyan, if (peakOnly) 0.9f else 0.18f, !drawAsLines, true)
            }
        }
        if (showAverage) {
            drawWeb(this, center, averagePoints, polygon, Color.Green, alphaAverage, !drawAsLines, true)
            if (layout == VectorLayoutMode.ATMOS) {
                drawWeb(this, center, averagePoints, polygonOrderH, Color.Blue, alphaH, !drawAsLines, true)
            }
        }

        if (prefs.showVectorPhase) {
            // Phase lines between the speaker anchors, drawn only when the phase passes the threshold
            phaseLinksState.forEach { link ->
                val a = speakerAnchor(phaseSpeakers, center, scale, link.a) ?: return@forEach
                val b = speakerAnchor(phaseSpeakers, center, scale, link.b) ?: return@forEach
                if (link.chIndex >= comm.channels.size) return@forEach
                
                // A line appears only when phase / 255 exceeds 1 / 1.2, about 0.833. For a raw
                // value of 255, cohesion is -0.2 and intensity is 0.2, giving a 2.6 px stroke at
                // alpha 0.86 for normal links.
                val phase = comm.channels[link.chIndex].phase / 255.0
                val cohesion = 1.0 - (phase * 1.20)
                if (cohesion >= 0.0) return@forEach
                val intensity = (-cohesion).coerceIn(0.0, 1.0)
                val color = when (link.kind) {
                    PhaseKind.HEIGHT -> Color(0xFF800080).copy(alpha = 0.5f)
                    else -> Color.Red
                }
                val baseAlpha = when (link.kind) {
                    // Surround cross links are drawn at 0.8 base alpha only in 5.1 and at 0.3 in
                    // the larger layouts.
                    PhaseKind.SURROUND_CROSS -> if (layout == VectorLayoutMode.SURROUND5_1) 0.8 else 0.3
                    else -> 0.8
                }
                
                drawLine(color = color.copy(alpha = (baseAlpha + 0.3 * intensity).toFloat().coerceIn(0f, 1f)), start = a, end = b, strokeWidth = (2.0 + 3.0 * intensity).toFloat(), cap = StrokeCap.Round)
            }
        }

        if (prefs.showChaName) {
            speakers.forEachIndexed { i, sp ->
                if (sp.label == "LFE" || i >= comm.channels.size) return@forEachIndexed
                // With one height pair the back-height labels are hidden.
                if (atmosFormat.heightPairs == 1 && (sp.label == "LBH" || sp.label == "RBH")) return@forEachIndexed

                // Label distance as a fraction of scale before the 1.12 push outward: L ends at
                // 1.2 × 1.12 = 1.344 × scale, and height labels are pulled in to 0.7 × 1.12.
                var labelScale = if (sp.label == "C") 0.920f else 1.000f
                if (sp.label == "L" || sp.label == "R") labelScale *= 1.200f
                if (sp.label == "LS" || sp.label == "RS") labelScale *= 0.820f
                if (sp.label == "LBS" || sp.label == "RBS") labelScale *= 0.980f
                val isHeightSpeaker = heightLabels.contains(sp.label)
                if (isHeightSpeaker) labelScale *= 0.7f
                // With one height pair, height labels are also moved 100 px down the screen.
                val extraYOffset = if (atmosFormat.heightPairs == 1 && isHeightSpeaker) 100.0f else 0.0f

                val dir = unitVector(sp.x, sp.y)
                val radiusLabel = labelScale * scale
                val pos = Offset(center.x + dir.x * radiusLabel * 1.12f, center.y - dir.y * radiusLabel * 1.12f + extraYOffset)

                // The label text comes from prefs.label for the mapped index and falls back to the
                // raw label when that lookup yields null.
                val labelIndex = internalLabelToIndex[sp.label]
                val text = labelIndex?.let { prefs.label(it) } ?: sp.label
                
                val measured = textMeasurer.measure(
                    text = text,
                    style = TextStyle(
                        color = if (isHeightSpeaker) Color.Cyan else Color.Green,
                        fontSize = prefs.textSize.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                )
                // Shifting by half the measured size centres the text on pos.
                drawText(measured, topLeft = Offset(pos.x - measured.size.width / 2f, pos.y - measured.size.height / 2f))
            }
        }
    }
}
