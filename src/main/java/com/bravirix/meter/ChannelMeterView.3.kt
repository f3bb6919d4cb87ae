package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a compact segmented meter for one channel: an optional peak-hold readout, then a
 * fixed-width column of 25 segments with the title overlaid.
 */
@Composable
fun MeterBarMini(channel: ChannelData,labelTitle:String,modifier: Modifier = Modifier ) {

    val prefs = AppPreferences.shared
    // The scale ends are given in dBu and converted into the selected label units, so they compare
    // directly with the converted levels below. VU spans -40 to +4 dBu; every other label set
    // spans -20 to +20.
    val MINDBA= when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(-40.0)
        else -> prefs.meterSlabels.fromDbu(-20.0)}
    val MAXDBA= when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(4.0)
        else -> prefs.meterSlabels.fromDbu(20.0)
    }
    // Kept across recompositions so segment colours are not rebuilt every frame; it is re-checked
    // on each draw instead.
    val cache = remember { MeterColorCache() }

    val atmosMode =
        prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9

    Column(
        modifier =modifier,

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (prefs.showLevelMeter) {
            // Any value below the bottom of the scale shows as "-∞" rather than a number the bars
            // cannot display.
            val levelText = if (channel.peakHoldtext < (MINDBA)) "-∞" else "%.1f".format(channel.peakHoldtext)

            // Колір слабкого кольору з opacity 0.4

            // Растягуємо текст на всю ширину, паддинг компактний (1-4), заокруглення 4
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
                    .padding(1.dp) // внутр. відступ для тексту
            )
        }


        // Atmos modes get a wider column (70 vs 58 dp); the title offset below changes with it.
        Box(modifier =Modifier
            .requiredWidth(if (atmosMode) 70.dp else 58.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(4.dp))
        )
        {

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .offset(x = if (atmosMode) 21.dp else 27.dp, y = 21.dp)


            ) {
                TitleLabelMini(labelTitle)
            }

            // This count must match the segment count given to MeterGeometry, or the rectangles
            // and colour cache disagree.
            val segmentCount = 25
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Размеры для сетки
                if (atmosMode) {

                val gridWidth = (18.dp).toPx()
                    val lefGrending=(40.dp).toPx()

                    // Built from the current canvas height, so the segment layout follows the
                    // available height.
                    val geometry = MeterGeometry(size.height, 25, 3f)
                    val segments = computeSegmentRectsMini(size, leftInset=gridWidth.dp, rightInset=lefGrending.dp, geometry = geometry, segmentCount = segmentCount)

                    // All three readings are converted from dBFS into the same label units as
                    // MINDBA and MAXDBA before they are compared.
                    val vuDb = prefs.meterSlabels.fromDbfs(channel.volrms)
                    val peakPPm = prefs.meterSlabels.fromDbfs(channel.peako)
                    val peakHoldPPm = prefs.meterSlabels.fromDbfs(channel.peakHold)



                    // Called on every draw so the cache follows changes to the range, the segment
                    // count or the preferences.
                    cache.ensureInitializedIfNeeded(segmentCount, MINDBA, MAXDBA, prefs)
                    // An empty provider means this mini meter draws no separate VU segment list.
                    val levelInfo = calculateLevelInfo(vuDb, peakPPm, peakHoldPPm, MINDBA, MAXDBA, segmentCount, prefs, vuSegmentsProvider = { emptyList() })
                    drawAllSegments(
                        drawScope = this@Canvas,
                        segments = segments,
                        levelInfo = levelInfo,
                        cache = cache,
                        prefs = prefs,
                        vuPPm = vuDb,
                        peakPPm = peakPPm,
                        MINDBA = MINDBA,
                        MAXDBA = MAXDBA,
                        segmentCount = segmentCount
                    )
                } else {
                    // These insets are plain numbers passed as dp, unlike the Atmos branch, which
                    // converts dp to pixels first.
                    val gridWidth = (64).toFloat()
                    val lefGrending=(64).toFloat()

                    val geometry = MeterGeometry(size.height, 25, 3f)
                    val segments = computeSegmentRectsMini(size, leftInset=gridWidth.dp, rightInset=lefGrending.dp, geometry = geometry, segmentCount = segmentCount)

                    val vuDb = prefs.meterSlabels.fromDbfs(channel.volrms)
                    val peakPPm = prefs.meterSlabels.fromDbfs(channel.peako)
                    val peakHoldPPm = prefs.meterSlabels.fromDbfs(channel.peakHold)


                    cache.ensureInitializedIfNeeded(segmentCount, MINDBA, MAXDBA, prefs)
                    val levelInfo = calculateLevelInfo(
                        vuDb,
                        peakPPm,
                        peakHoldPPm,
                        MINDBA,
                        MAXDBA,
                        segmentCount,
                        prefs,
                        vuSegmentsProvider = { emptyList() }
                    )
                    drawAllSegments(
                        drawScope = this@Canvas,
                        segments = segments,
                        levelInfo = levelInfo,
                        cache = cache,
                        prefs = prefs,
                        vuPPm = vuDb,
                        peakPPm = peakPPm,
                        MINDBA = MINDBA,
                        MAXDBA = MAXDBA,
                        segmentCount = segmentCount
                    )
                }


            }
    }

    }
}
