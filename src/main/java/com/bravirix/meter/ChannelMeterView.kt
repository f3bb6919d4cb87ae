/*
 * Draws channel level meters and phase bars with Jetpack Compose. MeterBar and MeterBarMini read
 * the shared AppPreferences and set the scale bounds in the chosen label units. Inside a Canvas
 * they convert the channel's dBFS readings, prime a remembered MeterColorCache, compute level info
 * and paint the segment rectangles. MeterBar can also paint a dB or VU scale through
 * drawMeterLabels and drawLabelText. The phase section views print the phase as degrees or a fixed
 * label and pass the raw 0..255 value to PhaseBar; the only state kept across recompositions is
 * the remembered colour caches and text measurer.
 */
@file:JvmName("ChannelMeterViewKt")
@file:JvmMultifileClass

package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * Full-size meter for one channel: an optional peak-hold readout above a 100 dp wide, 40-segment
 * bar. onDraw is called at the start of every Canvas draw pass, before any geometry or level work.
 */
@Composable
fun MeterBar(
    channel: ChannelData,
    labelTitle: String,
    modifier: Modifier = Modifier,
    onDraw: () -> Unit = {}
) {

    val prefs = AppPreferences.shared
    // Bounds are given in dBu and converted into the current label units, so they can be compared
    // with the converted readings; the VU scale spans -40 to +4 dBu, every other scale -20 to +20
    // dBu.
    val minDb = when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(-40.0)
        else -> prefs.meterSlabels.fromDbu(-20.0)
    }
    val maxDb = when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(4.0)
        else -> prefs.meterSlabels.fromDbu(20.0)
    }
    
    // remember keeps one cache for this call site so per-segment colours survive recomposition;
    // ensureInitializedIfNeeded below decides when they are rebuilt.
    val colorCache = remember { MeterColorCache() }
    val textMeasurer = rememberTextMeasurer()
    
    // Both Atmos modes use the plain textSize for the readout instead of textSize plus 6, and a
    // wider bar span on the canvas.
    val isAtmosMode = prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (prefs.showLevelMeter) {
            // peakHoldtext is compared with minDb as is, without the fromDbfs conversion the
            // canvas readings get; the readout is one line with one decimal, so -3.456 shows as
            // -3.5.
            Text(
                // Peak hold below the bottom of the scale shows as minus infinity
                text = if (channel.peakHoldtext < minDb) {
                    "-∞"
                } else {
                    "%.1f".format(channel.peakHoldtext)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp)
                    .border(1.dp, Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                color = Color.White,
                fontSize = if (isAtmosMode) prefs.textSize.sp else (prefs.textSize + 6).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }

        // requiredWidth forces 100 dp whatever the parent offers, and the clip rounds the corners
        // of both the title and the canvas inside.
        Box(
            modifier = Modifier
                .requiredWidth(100.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
        ) {
            // The title is composed before the Canvas, so the segments paint over it; the 35 dp
            // offset moves it right and down from the top centre.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .offset(x = 35.dp, y = 35.dp)
            ) {
                TitleLabel(labelTitle)
            }
            
            

            Canvas(
                modifier = Modifier.fillMaxSize()
            ) {
                onDraw()
                // barWidth and barEnd are raw pixel values handed to computeSegmentRects, so they
                // do not scale with screen density.
                val barWidth = if (isAtmosMode) 82.5f else 70f
                val barEnd   = if (isAtmosMode) 165f else 140f
                // One geometry of 40 segments with 3 px spacing across the full canvas height is
                // shared by the rects and the label positions, so marks line up with segments.
                val geometry = MeterGeometry(size.height, 40, 3f)
                val segmentRects = computeSegmentRects(size, barWidth, barEnd, geometry, 40)

                // The canvas uses peakHold for the hold reading, while the text readout above uses
                // peakHoldtext.
                val volrms = prefs.meterSlabels.fromDbfs(channel.volrms)
                val peako = prefs.meterSlabels.fromDbfs(channel.peako)
                val peakhold = prefs.meterSlabels.fromDbfs(channel.peakHold)

                // Primed with the same segment count and bounds that calculateLevelInfo and
                // drawAllSegments receive, and before either of them runs.
                colorCache.ensureInitializedIfNeeded(
                    segmentCount = 40,
                    minDB = minDb,
                    maxDB = maxDb,
                    prefs = prefs
                )
                
                val levelInfo = calculateLevelInfo(
                    volrms,
                    peako,
                    peakhold,
                    minDb,
                    maxDb,
                    40,
                    prefs
                )
                
                // drawAllSegments gets the converted RMS and peak values as well as the levelInfo
                // computed from them.
                drawAllSegments(
                    rects = segmentRects,
                    levelInfo = levelInfo,
                    colorCache = colorCache,
                    prefs = prefs,
                    rmsDb = volrms,
                    peakDb = peako,
                    minDB = minDb,
                    maxDB = maxDb,
                    segmentCount = 40
                )
                // Labels are drawn last so they sit on top of the segments; drawMeterLabels may
                // still draw nothing when the label side is NONE.
                if (prefs.showLabels)
                drawMeterLabels(
                    scope = this,
                    textMeasurer = textMeasurer,
                    geometry = geometry,
                    minDB = minDb,
                    maxDB = maxDb,
                    prefs = prefs,
                    labelTitle = labelTitle
                )
                
            }
            
            

        }
    }
}

/**
 * Paints scale marks and a scale title beside the bar. dB marks are placed linearly between minDB
 * and maxDB, VU marks through normalizedVU, and nothing is drawn when the mode reports
 * LabelSide.NONE for this title.
 */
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
    val scaleTitleText: String
    // The when covers all three scale units, so both vals are always assigned; each list runs from
    // its top mark downward, and for DBFS and DBU the top mark matches the title text.
    when (prefs.meterSlabels) {
        MeterSLabels.DBFS -> {
            meterLabels = listOf(0, -2, -4, -6, -8, -10, -12, -16, -20, -26, -30, -36, -40)
            scaleTitleText = "0dB"
        }
        MeterSLabels.DBU -> {
            meterLabels = listOf(20, 18, 16, 14, 12, 10, 8, 4, 0, -6, -10, -16, -20)
            scaleTitleText = "20dB"
        }
        MeterSLabels.VU -> {
            meterLabels = listOf(3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -8, -10, -12, -14, -16, -24, -30, -36)
            scaleTitleText = "4VU"
        }
    }
    // The side is chosen per call from the meter mode together with this channel's title.
    val labelSide = prefs.meterMode.labelSide(labelTitle, prefs)
    if (labelSide == MeterMode.LabelSide.NONE) return

    val isAtmosAny = prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9
    val labelColor = Color.White.copy(alpha = 0.7f)
    // rightX leaves a 70 px column at the right edge for marks; leftX is a 4 px margin.
    val rightX = scope.size.width - 70f
    val leftX = 4f

    // VU mark heights are looked up against vuSegments(), not vuSegmentsMini().
    val subvus = vuSegments()

    for (label in meterLabels) {
        val y: Float
        val text: String
        if (prefs.meterSlabels == MeterSLabels.VU) {
            text = "${label}VU"
            val db = label.toDouble()
            // VU marks are not placed linearly: normalizedVU gives the fraction of height, and the
            // text is then moved 6 px down.
            val yCoord = normalizedVU(db, subvus)
            y = scope.size.height - (yCoord.toFloat() * scope.size.height) + 6f
        } else {
            text = "${label}dB"
            // If minDB were -40 and maxDB 0, a -10 mark gives 30 / 40 = 0.75, so its top sits a
            // quarter of the height from the top, then rises by half a segment pitch and 3 px more
            // to sit level with its segment.
            val yCoord = ((label - minDB) / (maxDB - minDB)).toFloat()
            y = scope.size.height - (yCoord * scope.size.height) - (geometry.segmentHeight + geometry.segmentSpacing) / 2f - 3f
        }

        // Mark text is 9 sp white at 70 percent opacity, and each mark is measured afresh inside
        // the loop.
        val style = TextStyle(color = labelColor, fontSize = 9.sp)
        drawLabelText(style, textMeasurer, labelSide, scope, leftX, rightX, text, y)
    }

    val style = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    val scaleTitle = textMeasurer.measure(scaleTitleText, style)
    // The title sits 4 px from the top; the left copy starts at x 5, one pixel right of the marks.
    when (labelSide) {
        MeterMode.LabelSide.BOTH -> {
            scope.drawText(scaleTitle, topLeft = Offset(5f, 4f))
            scope.drawText(scaleTitle, topLeft = Offset(rightX + 2f, 4f))
        }
        MeterMode.LabelSide.LEFT -> {
            scope.drawText(scaleTitle, topLeft = Offset(5f, 4f))
        }
        MeterMode.LabelSide.RIGHT -> {
            // Atmos layouts keep the right-hand title flush with the label column
            scope.drawText(scaleTitle, topLeft = Offset(if (isAtmosAny) rightX else rightX + 2f, 4f))
        }
        MeterMode.LabelSide.NONE -> {}
    }
}

/**
 * Measures the text once and draws that same layout at leftX, rightX or both, with y as its top
 * edge; NONE draws nothing.
 */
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

/**
 * Builds one Rect per segment, each starting at leftInset, spanning size.width minus rightInset
 * and geometry.segmentHeight tall, in index order.
 */
fun computeSegmentRectsMini(
    size: Size,
    leftInset: Float,
    rightInset: Float,
    geometry: MeterGeometry,
    segmentCount: Int
): List<Rect> {
    // Capacity is preset to segmentCount, so filling never resizes the list; a count of zero gives
    // an empty list.
    val rects = ArrayList<Rect>(segmentCount)

    for (idx in 0 until segmentCount) {
        // Segment idx is stacked upward from the bottom edge: idx 0 ends at size.height, each
        // step moves up one pitch and the spacing sits between segments.
        val y = geometry.yPosition(idx)
        val rect = Rect(
            offset = Offset(leftInset, y),
            size = Size(size.width - rightInset, geometry.segmentHeight)
        )
        rects.add(rect)
    }

    return rects
}

/**
 * Builds 25 ascending VU marks in three bands that get denser toward the top: 4.4 steps from -40
 * give 6 marks up to -18, 1.8 steps from -16 give 6 up to about -7, and 0.8 steps from -6 give 13
 * up to about 3.6.
 */
fun vuSegmentsMini(): List<Double> {
    val subvus = mutableListOf<Double>()
    var v = -40.0
    while (v <= -16.0) {
        subvus.add(v); v += 4.4
    }
    // Each band restarts at its exact start value, so rounding from repeated additions in one band
    // does not carry into the next.
    v = -16.0
    while (v <= -6.0) {
        subvus.add(v); v += 1.8
    }
    v = -6.0
    while (v <= 4.0) {
        subvus.add(v); v += 0.8
    }
    return subvus.sorted()
}

@Composable
fun TitleLabelMini(labelTitle: String) {
    // Nothing is composed when channel names are hidden, so the enclosing Box keeps its size but
    // shows no title.
    if (AppPreferences.shared.showChaName) {
        VerticalText(labelTitle, fontSize = 22.sp, color = Color.White.copy(alpha = 0.2f))
    }
}

@Composable
fun PhaseSectionMiniView(channel: ChannelData, phaseBarWidth: Dp, phaseBarHeight: Dp, staticLabel: String) {
    val prefs = AppPreferences.shared
    Column(
        modifier = Modifier.padding(top = 1.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val labelText = if (prefs.showPhaseMeterText) {
            // Phase 128 gives 128 / 255 * 180 = 90.35, then / 15 = 6.02, which rounds to 6 and
            // shows as 90°.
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
            .width(phaseBarWidth)
            .height(phaseBarHeight))
    }
}

/**
 * Compact meter: a 25-segment bar 58 dp wide, or 70 dp in Atmos modes, below an optional peak-hold
 * readout; it draws no scale labels and takes no draw callback.
 */
@Composable
fun MeterBarMini(channel: ChannelData,labelTitle:String,modifier: Modifier = Modifier ) {

    val prefs = AppPreferences.shared
    val minDb= when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(-40.0)
        else -> prefs.meterSlabels.fromDbu(-20.0)}
    val maxDb= when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(4.0)
        else -> prefs.meterSlabels.fromDbu(20.0)
    }
    // This cache is primed with 25 segments, separate from MeterBar's 40-segment cache.
    val cache = remember { MeterColorCache() }

    val atmosMode =
        prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9

    Column(
        modifier =modifier,

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (prefs.showLevelMeter) {
            // The readout font is textSize minus 1, where MeterBar uses textSize plus 6 outside
            // Atmos.
            val levelText = if (channel.peakHoldtext < minDb) "-∞" else "%.1f".format(channel.peakHoldtext)

            // Faint grey border at opacity 0.4

            // Text stretched across the full width, compact padding (1-4), corner radius 4
            Text(
                text = levelText,
                fontSize = (prefs.textSize-1.0).sp,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 1.dp, vertical = 4.dp)

                    .border(
                        width = 1.dp,
                        color = Color.Gray.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(1.dp) // inner padding for the text
            )
        }


        Box(modifier =Modifier
            .requiredWidth(if (atmosMode) 70.dp else 58.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(4.dp))
        )
        {

            // Offset 21 dp right in Atmos and 27 dp otherwise, 21 dp down; composed before the
            // Canvas, so segments paint over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .offset(x = if (atmosMode) 21.dp else 27.dp, y = 21.dp)


            ) {
                TitleLabelMini(labelTitle)
            }

            // The same count feeds the geometry, rects, colour cache and level info, so all four
            // agree on 25 segments.
            val segmentCount = 25
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Grid sizes
                if (atmosMode) {

                // Atmos insets are dp converted to pixels, so rects run from 18 dp to size.width
                // minus 22 dp and scale with density.
                val leftInset = (18.dp).toPx()
                    val rightInset=(40.dp).toPx()

                    val geometry = MeterGeometry(size.height, segmentCount, 3f)
                    val segments = computeSegmentRectsMini(size, leftInset=leftInset, rightInset=rightInset, geometry = geometry, segmentCount = segmentCount)

                    // All three readings are converted from dBFS into the same label units as
                    // minDb and maxDb before they are compared.
                    val vuDb = prefs.meterSlabels.fromDbfs(channel.volrms)
                    val peakPPm = prefs.meterSlabels.fromDbfs(channel.peako)
                    val peakHoldPPm = prefs.meterSlabels.fromDbfs(channel.peakHold)



                    // As in MeterBar, the cache is primed before calculateLevelInfo and
                    // drawAllSegments read it.
                    cache.ensureInitializedIfNeeded(segmentCount, minDb, maxDb, prefs)
                    // The mini meter maps VU levels onto its own coarser vuSegmentsMini marks.
                    val levelInfo = calculateLevelInfo(vuDb, peakPPm, peakHoldPPm, minDb, maxDb, segmentCount, prefs, vuSegmentsProvider = MeterBarMiniVuSegments)
                    drawAllSegments(
                        rects = segments,
                        levelInfo = levelInfo,
                        colorCache = cache,
                        prefs = prefs,
                        rmsDb = vuDb,
                        peakDb = peakPPm,
                        minDB = minDb,
                        maxDB = maxDb,
                        segmentCount = segmentCount
                    )
                } else {
                    // Fixed 64 px insets: rects start 64 px in and are size.width minus 64 px
                    // wide, so they reach the canvas's right edge.
                    val leftInset = 64f
                    val rightInset=64f

                    val geometry = MeterGeometry(size.height, segmentCount, 3f)
                    val segments = computeSegmentRectsMini(size, leftInset=leftInset, rightInset=rightInset, geometry = geometry, segmentCount = segmentCount)

                    // Same conversions and calls as the Atmos branch; only the insets differ
                    // between the two branches.
                    val vuDb = prefs.meterSlabels.fromDbfs(channel.volrms)
                    val peakPPm = prefs.meterSlabels.fromDbfs(channel.peako)
                    val peakHoldPPm = prefs.meterSlabels.fromDbfs(channel.peakHold)


                    cache.ensureInitializedIfNeeded(segmentCount, minDb, maxDb, prefs)
                    val levelInfo = calculateLevelInfo(
                        vuDb,
                        peakPPm,
                        peakHoldPPm,
                        minDb,
                        maxDb,
                        segmentCount,
                        prefs,
                        vuSegmentsProvider = MeterBarMiniVuSegments
                    )
                    drawAllSegments(
                        rects = segments,
                        levelInfo = levelInfo,
                        colorCache = cache,
                        prefs = prefs,
                        rmsDb = vuDb,
                        peakDb = peakPPm,
                        minDB = minDb,
                        maxDB = maxDb,
                        segmentCount = segmentCount
                    )
                }


            }
    }

    }
}

// Both bars show a level from 0 to 255, coloured from green through yellow to red.
// PhaseBar adds a 0/90/180 scale row beneath it when the meter mode is stereo.

@Composable
fun PhaseBarV(level: Int, modifier: Modifier = Modifier) {
    // Level 64 gives fraction 0.25 and red 0.5 with full green; level 191 gives about 0.75 and
    // green about 0.5 with full red; 128 is just past 0.5 and takes the red branch.
    val fraction = level / 255.0
    val color = if (fraction < 0.5)
        Color(red = (2 * fraction).toFloat(), green = 1f, blue = 0f) else
        Color(red = 1f, green = maxOf(1 - (((fraction - 0.5) * 2).toFloat()), 0f), blue = 0f)

    // A 10 dp box holds an 8 dp grey track with the coloured fill on top, both centred vertically
    // by CenterStart.
    Box(
        modifier = modifier
            .height(10.dp)
            .clip(RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(Color.Gray.copy(alpha = .25f))
        )
        // Only the width is clamped, so a level above 255 fills the whole track.
        Box(
            Modifier
                .fillMaxWidth(fraction = (fraction).toFloat().coerceIn(0f, 1f))
                .height(8.dp)
                .background(color)
        )
    }
}

/**
 * Same colour ramp as PhaseBarV, but on a 12 dp track whose fill takes the full track height.
 */
@Composable
fun PhaseBar(level: Int, modifier: Modifier = Modifier) {
    val pref = AppPreferences.shared
    val fraction = level / 255.0
    val color = if (fraction < 0.5)
        Color(red = (2 * fraction).toFloat(), green = 1f, blue = 0f) else
        Color(red = 1f, green = maxOf(1 - (((fraction - 0.5) * 2).toFloat()), 0f), blue = 0f)

    // The caller's width and height come first in the chain, so the appended fillMaxWidth fills
    // only that width.
    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.Gray.copy(alpha = 0.25f))
        ) {
            // The fill grows from the left with the fraction; level 51 fills 20 percent.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((fraction).toFloat().coerceIn(0f, 1f))
                    .background(color)
            )
        }

        // Only MeterMode.Stereo gets the scale row; three equal-weight cells place 0, 90 and 180
        // at the left, centre and right.
        if (pref.meterMode == MeterMode.Stereo) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
            ) {
                Text(
                    text = "0",
                    modifier = Modifier.weight(1f),
                    fontSize = (pref.textSize - 5).sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start
                )
                Text(
                    text = "90",
                    modifier = Modifier.weight(1f),
                    fontSize = (pref.textSize - 5).sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "180",
                    modifier = Modifier.weight(1f),
                    fontSize = (pref.textSize - 5).sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

/**
 * Composes an empty Box, so it takes only the size and decoration the modifier gives and draws
 * nothing of its own.
 */
@Composable
fun PhaseBarDummy(modifier: Modifier = Modifier) {
    Box(modifier = modifier)
}

/**
 * The bar's padding comes after its fixed height, so PhaseBar gets 10 dp less than height for its
 * track and scale row.
 */
@Composable
fun PhaseSectionView(channel: ChannelData, width: Dp, height: Dp, staticLabel: String) {
    val shared = AppPreferences.shared
    Column {
        // Phase 0..255 shown as 0..180 degrees in 15 degree steps
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White
        )
        PhaseBar(
            level = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = 2.dp, bottom = 8.dp)
        )
    }
}

@Composable
fun PhaseSectionViewM(channel: ChannelData, width: Dp, height: Dp, staticLabel: String) {
    val shared = AppPreferences.shared
    // Modes where isStereo is true give 2 dp top and 1 dp bottom padding; the others give -2 and
    // -3, both clamped to 0.
    val offset = if (shared.meterMode.isStereo) 2.dp else (-2).dp
    Column {
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White
        )
        PhaseBar(
            level = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = offset.coerceAtLeast(0.dp), bottom = (offset - 1.dp).coerceAtLeast(0.dp))
        )
    }
}

/**
 * Like PhaseSectionView, with an optional font size and bar padding of 0 dp top and 3 dp bottom.
 */
@Composable
fun PhaseSectionViewAt(channel: ChannelData, width: Dp, height: Dp, staticLabel: String, unit : TextUnit? = null) {
    val shared = AppPreferences.shared
    Column {
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        // A null unit becomes TextUnit.Unspecified, which leaves the size to the inherited text
        // style.
        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White,
            fontSize = unit ?: TextUnit.Unspecified
        )
        PhaseBar(
            level = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = 0.dp, bottom = 3.dp)
        )
    }
}
