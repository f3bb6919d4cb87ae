package com.bravirix.meter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The help allows at most this many loudness metrics on screen at once. */
private const val MAX_METRICS = 6

private val ebuGroupColor = Color(0xFF59A6FF)
private val dialGroupColor = Color(0xFF34C759)
private val leqGroupColor = Color(0xFFFFA500)
private val truePeakColor = Color(0xFFFF5A5A)

/** A reading the client has not received yet (NaN) shows as dashes. */
private fun fmt(v: Double, unit: String): String = if (v.isNaN()) "--" else "%.1f %s".format(v, unit)

/** Leq weighting names, cycled by the Leq mode switch. */
private fun leqName(mode: Int): String = when (mode) {
    0 -> "Leq(m)"
    1 -> "Leq(a)"
    else -> "Leq(c)"
}

/**
 * The loudness metrics the preferences ask for, in panel order, cut to [MAX_METRICS] items in all.
 * Groups left empty by the cut are dropped.
 */
internal fun loudnessMetricGroups(prefs: AppPreferences, client: MeterUDPClient): List<MetricGroup> {
    val groups = ArrayList<MetricGroup>()
    if (prefs.showLoudness) {
        groups += MetricGroup("ebu", "EBU R128", ebuGroupColor, listOfNotNull(
            if (prefs.loudnessIntegratedView) MetricItem("ebuI", "Integrated", fmt(client.integratedLUFS, "LUFS"), true) else null,
            if (prefs.loudnessRangeView) MetricItem("ebuLRA", "Range", fmt(client.loudnessRangeLU, "LU"), false) else null,
            if (prefs.loudnessMomentaryView) MetricItem("ebuM", "Momentary", fmt(client.momentaryLUFS, "LUFS"), false) else null,
        ))
    }
    if (prefs.showDialLoudness) {
        groups += MetricGroup("dial", "Dial Anchor", dialGroupColor, listOfNotNull(
            if (prefs.dialPercentView) MetricItem("dialP", "Dialogue", if (client.dialPercent.isNaN()) "--" else "%.0f %%".format(client.dialPercent), false) else null,
            if (prefs.dialIntegratedView) MetricItem("dialI", "Integrated", fmt(client.dialIntegratedLUFS, "LUFS"), true) else null,
            if (prefs.dialMomentaryView) MetricItem("dialM", "Momentary", fmt(client.dialMomentaryLUFS, "LUFS"), false) else null,
        ))
    }
    if (prefs.showLoudness && prefs.showLeq) {
        groups += MetricGroup("leq", leqName(prefs.leqMode), leqGroupColor, listOfNotNull(
            if (prefs.leqIntegratedView) MetricItem("leqI", "Integrated", fmt(client.leqIntegrated, "dB"), true) else null,
            if (prefs.leqMomentaryView) MetricItem("leqM", "Momentary", fmt(client.leqMomentary, "dB"), false) else null,
        ))
    }
    if (prefs.showTruePeak) {
        groups += MetricGroup("tp", "True Peak", truePeakColor, listOf(
            MetricItem("tp", "Max", fmt(client.truePeakDbTP, "dBTP"), true),
        ))
    }
    var left = MAX_METRICS
    return groups.mapNotNull { g ->
        val items = g.items.take(left)
        left -= items.size
        if (items.isEmpty()) null else g.copy(items = items)
    }
}

/** Switches to the histogram or back, by the same rule as the left and right swipes. */
internal fun toggleHistogram(prefs: AppPreferences) {
    val prev = prefs.previousMeterStyle
    if (prefs.meterStyle == MeterStyle.HISTO) {
        if (prev != null) {
            prefs.meterStyle = prev
            prefs.previousMeterStyle = null
        }
    } else if (prefs.showLoudness || prefs.showDialLoudness) {
        // From Spectrum the saved style stays, so the way back leads to the meters.
        if (prefs.meterStyle != MeterStyle.SPECTRO) prefs.previousMeterStyle = prefs.meterStyle
        prefs.meterStyle = MeterStyle.HISTO
    }
}

/**
 * The strip above the meters: loudness metrics (tap to reset loudness), timecode, the histogram
 * switch, preferences and help. The left end is kept free for the logo drawn over it.
 */
@Composable
fun HeaderView(showingConfig: MutableState<Boolean>) {
    val prefs = AppPreferences.shared
    val client = MeterUDPClient.shared
    val loudnessOn = prefs.showLoudness || prefs.showDialLoudness
    val tall = loudnessOn || prefs.showTimecode

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (tall) 84.dp else 52.dp)
            .padding(start = 90.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loudnessOn) {
            Row(
                modifier = Modifier.clickable { client.resetLoudness() }.padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                loudnessMetricGroups(prefs, client).forEach { MetricGroupView(it) }
            }
        }
        Spacer(Modifier.weight(1f))
        if (prefs.showTimecode) {
            Text(
                text = client.timecode.ifEmpty { "--:--:--:--" },
                color = Color.White,
                fontSize = 30.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        if (loudnessOn) {
            IconButton(onClick = { toggleHistogram(prefs) }) {
                if (prefs.meterStyle == MeterStyle.HISTO) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                } else {
                    Icon(Icons.AutoMirrored.Filled.ShowChart, contentDescription = "Histogram", tint = Color.White)
                }
            }
        }
        IconButton(onClick = { showingConfig.value = true }) {
            Icon(Icons.Filled.Tune, contentDescription = "Preferences", tint = Color.White)
        }
        IconButton(onClick = { prefs.showingHelp = true }) {
            Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Help", tint = Color.White)
        }
    }
}

@Composable
private fun MetricGroupView(group: MetricGroup) {
    Column {
        Text(group.groupLabel, color = group.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            group.items.forEach { item ->
                Column {
                    Text(
                        text = item.value,
                        color = if (item.isPrimary) Color.White else Color.White.copy(alpha = 0.8f),
                        fontSize = if (item.isPrimary) 24.sp else 18.sp,
                        fontWeight = if (item.isPrimary) FontWeight.Bold else FontWeight.Normal,
                    )
                    Text(item.label, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                }
            }
        }
    }
}
