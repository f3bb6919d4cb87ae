package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Both bars show a level from 0 to 255, coloured from green through yellow to red.
// PhaseBar adds a 0/90/180 scale row beneath it when the meter mode is stereo.

@Composable
fun PhaseBarV(level: Int, modifier: Modifier = Modifier) {
    val fraction = level / 255.0
    // The colour runs green to yellow to red: below half, red rises from 0 to 1 with green held at
    // 1; above half, green falls back to 0. For example, level 191 gives a fraction near 0.75, so
    // red is 1 and green about 0.5. The green value is floored at 0, but red below half has no
    // cap, so a negative level would give a negative red.
    val color = if (fraction < 0.5)
        Color(red = (2 * fraction).toFloat(), green = 1f, blue = 0f) else
        Color(red = 1f, green = maxOf(1 - (((fraction - 0.5) * 2).toFloat()), 0f), blue = 0f)

    Box(
        modifier = modifier
            .height(10.dp)
            .clip(RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.CenterStart
    ) {
        // The grey track is drawn first so the coloured fill paints over it from the start edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(Color.Gray.copy(alpha = .25f))
        )
        Box(
            Modifier
                .fillMaxWidth(fraction = (fraction).toFloat().coerceIn(0f, 1f))
                .height(8.dp)
                .background(color)
        )
    }
}

@Composable
fun PhaseBar(level: Int, modifier: Modifier = Modifier) {
    val pref = AppPreferences.shared
    val fraction = level / 255.0
    val color = if (fraction < 0.5)
        Color(red = (2 * fraction).toFloat(), green = 1f, blue = 0f) else
        Color(red = 1f, green = maxOf(1 - (((fraction - 0.5) * 2).toFloat()), 0f), blue = 0f)

    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.Gray.copy(alpha = 0.25f))
        ) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((fraction).toFloat().coerceIn(0f, 1f))
                    .background(color)
            )
        }

        // The 0/90/180 scale row is drawn only in stereo mode; in any other mode the column holds
        // just the bar.
        if (pref.meterMode == MeterMode.Stereo) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
            ) {
                // Each label has weight 1, so the three take equal thirds and their alignments put
                // 0, 90 and 180 at the start, centre and end.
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
