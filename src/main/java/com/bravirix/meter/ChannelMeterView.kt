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
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MeterBar(
    channel: ChannelData,
    labelTitle: String,
    modifier: Modifier = Modifier
) {

    // Preferences are read from the shared instance on each composition, so range, mode and label
    // choices follow the current settings.
    val prefs = AppPreferences.shared
    // The scale range is set in dBu and converted into the selected label units: VU spans -40 to
    // +4 dBu, every other scale spans -20 to +20 dBu.
    val minDb = when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(-40.0)
        else -> prefs.meterSlabels.fromDbu(-20.0)
    }
    val maxDb = when (prefs.meterSlabels) {
        MeterSLabels.VU -> prefs.meterSlabels.fromDbu(4.0)
        else -> prefs.meterSlabels.fromDbu(20.0)
    }
    
    val colorCache = remember { MeterColorCache() }
    val textMeasurer = rememberTextMeasurer()
    
    val isAtmosMode = prefs.meterMode == MeterMode.Atmos || prefs.meterMode == MeterMode.Atmos9
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The numeric readout uses peakHoldtext, while the bars use the converted peakHold; the
        // two values are read separately.
        if (prefs.showLevelMeter) {
            Text(
                // Peak hold below the bottom of the scale shows as minus infinity
                text = if (channel.peakHoldtext < minDb) {
                    "-∞"
                } else {
                    "${"%.1f".format(channel.peakHoldtext)}"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp)
                    .border(1.dp, Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                color = Color.White,
                fontSize = if (isAtmosMode) (prefs.textSize.toDouble()).sp else (prefs.textSize.toDouble() + 6).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }

        Box(
            modifier = Modifier
                .requiredWidth(100.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
        ) {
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
                // Atmos layouts use wider bars: 82.5 wide ending at 165, against 70 ending at 140
                // otherwise, so the bar spans the same fraction of its end in both modes.
                val barWidth = if (isAtmosMode) 82.5f else 70f
                val barEnd   = if (isAtmosMode) 165f else 140f
                // The 40 here must match the segment count passed to computeSegmentRects, the
                // colour cache and calculateLevelInfo, or segment colours and levels would index
                // past or short of the rectangles drawn.
                val geometry = MeterGeometry(size.height, 40, 3f)
                val segmentRects = computeSegmentRects(size, barWidth, barEnd, geometry, 40)

                // Channel levels arrive in dBFS and are converted to the selected label scale, so
                // they compare directly with minDb and maxDb.
                val volrms = prefs.meterSlabels.fromDbfs(channel.volrms)
                val peako = prefs.meterSlabels.fromDbfs(channel.peako)
                val peakhold = prefs.meterSlabels.fromDbfs(channel.peakHold)

                // The cache is remembered across recompositions, so colours are built only when
                // needed rather than on every frame.
                colorCache.ensureInitializedIfNeeded(
                    totalSegments = 40,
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
                
                drawAllSegments(
                    scope = this,
                    segmentRects = segmentRects,
                    levelInfo = levelInfo,
                    colorCache = colorCache,
                    prefs = prefs,
                    displayLevel = volrms,
                    displayPeak = peako,
                    minDB = minDb,
                    maxDB = maxDb,
                    totalSegments = 40
                )
                // Labels are drawn after the segments so they render on top of them.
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
