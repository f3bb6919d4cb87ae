/*
 * Draws a loudness-history screen in Compose: a toolbar row of chips, a log-scaled window slider
 * and buttons, above a Canvas that plots EBU, ATSC and momentary traces against a target line.
 * Display settings live in AppPreferences.shared, while the selected target index and zone width
 * live in LoudnessHistogramStore; the composable reads both on each composition and writes them
 * back on clicks. HistogramCanvas fixes the visible time window and LUFS range, draws grid, zone,
 * target and axes, then hands store samples to drawTrace, which splits each stream into runs at
 * gaps and silence. CustomTargetDialog edits the one user target, which sits at index
 * builtInTargets.size, just past the built-in list.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Each of these top-level lambdas is a single shared instance, passed below as slot content for
 * icons, buttons and dialog text.
 */
private val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White.copy(alpha = 0.8f))
}

private val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = "Clear", tint = Color.Red.copy(alpha = 0.85f))
}

private val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(20.dp)
            .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
            .clip(CircleShape)
            .background(Color.Gray)
    )
}

private val customText: @Composable () -> Unit = {
    Text("Custom…")
}

private val saveSettingsText: @Composable RowScope.() -> Unit = {
    Text("Save Settings", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
}

private val customTargetText: @Composable () -> Unit = {
    Text("Custom Target")
}

private val minusText: @Composable () -> Unit = {
    Text("−")
}

private val plusText: @Composable () -> Unit = {
    Text("+")
}

private val exampleHint: @Composable () -> Unit = {
    Text("e.g. My Platform -21")
}

private val saveText: (@Composable RowScope.() -> Unit) = {
    Text("Save")
}

private val removeText: (@Composable RowScope.() -> Unit) = {
    Text("Remove", color = Color.Red)
}

private val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/** EBU R128 trace colour (blue). */
private val ebuColor = Color(0xFF3D8BFF)

/** ATSC A/85 dialogue-anchor trace colour (green). */
private val atscColor = Color(0xFF34C759)

/**
 * Momentary trace colour is translucent white; in FILL mode its area is drawn at 0.55 × 0.3 =
 * 0.165 alpha.
 */
private val momColor = Color.White.copy(alpha = 0.55f)

/** Index into builtInTargets that the store starts with; the custom target sits past the list. */
private const val DEFAULT_TARGET_IDX = 5

/** Maps a loudness value onto the plot: yMax at the top edge, yMin at the bottom, clamped inside. */
internal fun lufsToY(plot: Rect, yMax: Double, yMin: Double, lufs: Double): Float {
    // Fraction measured down from the top. For example, yMax -14, yMin -34 and lufs -24 give 0.5,
    // the middle; -10 would give -0.2 and clamp to the top edge.
    val frac = ((yMax - lufs) / (yMax - yMin)).coerceIn(0.0, 1.0)
    // Unlike timeToX, the result never leaves the plot vertically.
    return plot.top + (frac * plot.height).toFloat()
}

/** Maps a timeline position onto the plot: viewMinTime at the left edge, windowSec across. */
internal fun timeToX(plot: Rect, viewMinTime: Double, windowSec: Double, t: Double): Float =
    plot.left + ((t - viewMinTime) / windowSec * plot.width).toFloat()

/** The selected built-in target, else the user's custom one, else the store's default. */
private fun currentTarget(prefs: AppPreferences, idx: Int): LoudnessTarget =
    HistogramView.builtInTargets.getOrNull(idx)
        ?: if (prefs.userTargetLabel.isNotEmpty()) LoudnessTarget(lufs = prefs.userTargetLUFS, label = prefs.userTargetLabel)
        else HistogramView.builtInTargets[DEFAULT_TARGET_IDX]

/**
 * Each stream keeps its own draw mode as a raw Int in preferences, decoded through
 * DrawMode.fromRawValue.
 */
private fun drawModeOf(sel: StreamSel, prefs: AppPreferences): DrawMode = when (sel) {
    StreamSel.EBU -> DrawMode.fromRawValue(prefs.histoEbuMode)
    StreamSel.ATSC -> DrawMode.fromRawValue(prefs.histoAtscMode)
    StreamSel.MOMENTARY -> DrawMode.fromRawValue(prefs.histoMomMode)
}

/**
 * Writes the mode's successor back to the preference of the same stream, so a tap on one chip
 * never changes another stream.
 */
private fun cycleDrawMode(sel: StreamSel, prefs: AppPreferences) {
    val next = drawModeOf(sel, prefs).next.rawValue
    when (sel) {
        StreamSel.EBU -> prefs.histoEbuMode = next
        StreamSel.ATSC -> prefs.histoAtscMode = next
        StreamSel.MOMENTARY -> prefs.histoMomMode = next
    }
}

/**
 * Any raw value that matches no entry falls back to SHORT_TERM.
 */
private fun histoModeOf(raw: Int): LoudnessHistogramStore.HistoMode =
    LoudnessHistogramStore.HistoMode.entries.firstOrNull { it.rawValue == raw } ?: LoudnessHistogramStore.HistoMode.SHORT_TERM

/** The slider's top end is the adaptive window: it follows the stored history up to two hours. */
private fun windowSeconds(prefs: AppPreferences, store: LoudnessHistogramStore): Double =
    if (prefs.histoWindowSec >= HistogramView.K_SLIDER_MAX) {
        (store.maxTime - store.minTime).coerceIn(HistogramView.K_SLIDER_MIN, HistogramView.K_ADAPTIVE_MAX_SPAN_SEC)
    } else {
        prefs.histoWindowSec
    }

/**
 * Rounds to whole minutes: 600 s shows "10 min", and 90 s rounds 1.5 up to "2 min".
 */
private fun windowText(prefs: AppPreferences): String =
    if (prefs.histoWindowSec >= HistogramView.K_SLIDER_MAX) "Auto"
    else "${(prefs.histoWindowSec / 60.0).roundToInt()} min"

/**
 * Hours appear only from 3600 s on: 3725 gives "1:02:05", 125 gives "2:05".
 */
private fun timeText(sec: Double): String {
    // Negative times, such as ticks left of zero, are shown as 0:00.
    val s = sec.roundToInt().coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Loudness history: EBU (blue), ATSC (green) and momentary traces from [LoudnessHistogramStore]
 * over the chosen time window, with the target line, its tolerance zone and the playhead.
 */
@Composable
fun HistogramView(modifier: Modifier = Modifier) {
    // All three are shared singletons, so this view holds no data of its own beyond the dialog and
    // menu flags.
    val prefs = AppPreferences.shared
    val store = LoudnessHistogramStore
    val client = MeterUDPClient.shared
    // Reading touchTick recomposes this view whenever the store's target or zone changes.
    store.touchTick
    // Plain local copies, re-read from the store on every composition; click handlers write both
    // the local and the store so the rest of the current pass sees the new value.
    var targetIdx = store.histoTargetIdx
    var zoneLU = store.histoZoneLU
    // remember keeps the dialog and dropdown flags across recompositions.
    val editingCustom = remember { mutableStateOf(false) }
    val targetMenu = remember { mutableStateOf(false) }

    Column(modifier = modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each stream gets a draw-mode chip; only EBU and ATSC also get a second chip for
            // their histogram mode, so momentary has one chip.
            StreamSel.entries.forEach { sel ->
                val color = when (sel) {
                    StreamSel.EBU -> ebuColor
                    StreamSel.ATSC -> atscColor
                    StreamSel.MOMENTARY -> momColor
                }
                val name = when (sel) {
                    StreamSel.EBU -> "EBU"
                    StreamSel.ATSC -> "ATSC"
                    StreamSel.MOMENTARY -> "Mom"
                }
                val mode = drawModeOf(sel, prefs)
                // The tick is added only when the preference asks for it and the stream is
                // visible.
                val check = if (prefs.showHistoCheckmarks && mode != DrawMode.OFF) "✓ " else ""
                HistoChip("$check$name ${mode.label}", color) { cycleDrawMode(sel, prefs) }
                if (sel == StreamSel.EBU) {
                    HistoChip(histoModeOf(prefs.histoEbuHistoMode).label, color) {
                        prefs.histoEbuHistoMode = histoModeOf(prefs.histoEbuHistoMode).next.rawValue
                    }
                } else if (sel == StreamSel.ATSC) {
                    HistoChip(histoModeOf(prefs.histoAtscHistoMode).label, color) {
                        prefs.histoAtscHistoMode = histoModeOf(prefs.histoAtscHistoMode).next.rawValue
                    }
                }
            }

            Box {
                // The chip label comes from currentTarget, so an index past the list shows the
                // custom label, or the default target when none is saved.
                HistoChip(currentTarget(prefs, targetIdx).label, Color.White) { targetMenu.value = true }
                DropdownMenu(expanded = targetMenu.value, onDismissRequest = { targetMenu.value = false }) {
                    HistogramView.builtInTargets.forEachIndexed { i, target ->
                        DropdownMenuItem(
                            text = { Text(target.label) },
                            onClick = {
                                targetIdx = i
                                store.updateHistoTargetIdx(i)
                                targetMenu.value = false
                            },
                        )
                    }
                    // The custom entry appears only while a custom label is saved; choosing it
                    // stores index builtInTargets.size.
                    if (prefs.userTargetLabel.isNotEmpty()) {
                        DropdownMenuItem(
                            text = { Text(prefs.userTargetLabel) },
                            onClick = {
                                targetIdx = HistogramView.builtInTargets.size
                                store.updateHistoTargetIdx(targetIdx)
                                targetMenu.value = false
                            },
                        )
                    }
                    // This item only closes the menu and opens CustomTargetDialog; nothing is
                    // stored until Save.
                    DropdownMenuItem(
                        text = customText,
                        onClick = {
                            targetMenu.value = false
                            editingCustom.value = true
                        },
                    )
                }
            }
            // Cycles the half-width of the zone through 1, 2 and 3 LU.
            HistoChip("±$zoneLU LU", Color.White) {
                // 1 % 3 + 1 = 2, 2 % 3 + 1 = 3, 3 % 3 + 1 = 1.
                zoneLU = zoneLU % 3 + 1
                store.updateHistoZoneLU(zoneLU)
            }

            Spacer(Modifier.weight(1f))
            Text(windowText(prefs), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            // The slider runs 0..1 on a log scale through HistogramView.sliderToSec and
            // secToSlider; its top end maps to K_SLIDER_MAX, which windowSeconds treats as Auto.
            Slider(
                value = HistogramView.secToSlider(prefs.histoWindowSec).toFloat().coerceIn(0f, 1f),
                onValueChange = { prefs.histoWindowSec = HistogramView.sliderToSec(it.toDouble()) },
                modifier = Modifier.width(180.dp),
                thumb = sliderThumb,
            )
            // Writes the preferences to storage; slider and chip changes alone only set preference
            // values.
            TextButton(onClick = { prefs.saveSettings() }, content = saveSettingsText)
            IconButton(onClick = { client.requestHistoryRefresh() }, content = refreshIcon)
            // Clears the stored history through store.reset().
            IconButton(onClick = { store.reset() }, content = clearIcon)
        }

        // The canvas gets the resolved target and zone, so it never looks at the target index
        // itself.
        HistogramCanvas(
            target = currentTarget(prefs, targetIdx),
            zoneLU = zoneLU,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }

    // The dialog is a sibling of the Column, shown only while editingCustom is true.
    if (editingCustom.value) {
        CustomTargetDialog(
            startLUFS = currentTarget(prefs, targetIdx).lufs,
            onSave = { lufs, label ->
                prefs.userTargetLUFS = lufs
                prefs.userTargetLabel = label
                targetIdx = HistogramView.builtInTargets.size
                store.updateHistoTargetIdx(targetIdx)
                prefs.saveSettings()
                editingCustom.value = false
            },
            onRemove = {
                prefs.userTargetLUFS = 0.0
                prefs.userTargetLabel = ""
                if (targetIdx >= HistogramView.builtInTargets.size) {
                    // Removing the custom target while it is selected moves the selection back to
                    // the default built-in target.
                    targetIdx = DEFAULT_TARGET_IDX
                    store.updateHistoTargetIdx(targetIdx)
                }
                prefs.saveSettings()
                editingCustom.value = false
            },
            onCancel = { editingCustom.value = false },
        )
    }
}

/**
 * clip comes before background and clickable so both keep the rounded shape; padding comes after
 * clickable so the whole chip responds to taps.
 */
@Composable
private fun HistoChip(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        color = color,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    )
}

/**
 * Redrawn from shared state each time the Canvas draws, with no cached layout between frames.
 */
@Composable
private fun HistogramCanvas(target: LoudnessTarget, zoneLU: Int, modifier: Modifier) {
    val prefs = AppPreferences.shared
    val store = LoudnessHistogramStore
    val client = MeterUDPClient.shared
    val textMeasurer = rememberTextMeasurer()
    val axisStyle = TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)

    Canvas(modifier = modifier.background(Color.Black)) {
        // Insets leave 48 dp on the left for LUFS labels and 22 dp below for time labels.
        val plot = Rect(48.dp.toPx(), 8.dp.toPx(), size.width - 8.dp.toPx(), size.height - 22.dp.toPx())
        // A view too small for a positive plot draws nothing at all.
        if (plot.width <= 0f || plot.height <= 0f) return@Canvas
        // The vertical range is centred on the target: target -23 with halfSpan 10 gives yMax -13
        // and yMin -33.
        val halfSpan = prefs.histoHalfSpan.coerceIn(HistogramView.K_SPAN_MIN, HistogramView.K_SPAN_MAX)
        val yMax = target.lufs + halfSpan
        val yMin = target.lufs - halfSpan
        // Fixed window from the slider, or in Auto mode the stored span clamped to 60..7200 s.
        val windowSec = windowSeconds(prefs, store)
        // Until the history fills the window it grows from the left edge; then the window follows
        // the newest sample.
        val viewMinTime = if (store.maxTime - store.minTime <= windowSec) store.minTime else store.maxTime - windowSec
        val viewMaxTime = viewMinTime + windowSec

        // LUFS grid and labels
        val gridY = HistogramCanvasLufsToY(plot, yMax, yMin)
        // A narrow range (half span up to 10) gets 2 LU grid steps, a wider one 5 LU steps.
        val step = if (halfSpan <= 10) 2 else 5
        // Starts at the first multiple of step at or above yMin: yMin -33 with step 2 gives
        // ceil(-16.5) = -16, so the first line is at -32.
        var lu = ceil(yMin / step).toInt() * step
        while (lu <= yMax) {
            val y = gridY(lu.toDouble())
            drawLine(Color.White.copy(alpha = 0.12f), Offset(plot.left, y), Offset(plot.right, y), 1f)
            val t = textMeasurer.measure("$lu", axisStyle)
            drawText(t, topLeft = Offset(plot.left - t.size.width - 6.dp.toPx(), y - t.size.height / 2f))
            lu += step
        }

        // Tolerance zone and dashed target line
        val zoneY = HistogramCanvasLufsToY(plot, yMax, yMin)
        // The zone spans target ± zoneLU; its top is the louder edge, so the height measured down
        // to target - zoneLU is positive.
        val zoneTop = zoneY(target.lufs + zoneLU)
        drawRect(Color.White.copy(alpha = 0.08f), Offset(plot.left, zoneTop), Size(plot.width, zoneY(target.lufs - zoneLU) - zoneTop))
        val targetY = HistogramCanvasLufsToY(plot, yMax, yMin)(target.lufs)
        drawLine(
            Color.White.copy(alpha = 0.8f), Offset(plot.left, targetY), Offset(plot.right, targetY), 1.5f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 6f)),
        )

        // Time axis
        val axisX = HistogramCanvasTimeToX(plot, viewMinTime, windowSec)
        // Picks the smallest tick giving at most 8 intervals: a 600 s window skips 10, 30 and 60
        // and takes 120 s; windows over 28800 s fall back to 7200 s.
        val tick = listOf(10.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1200.0, 1800.0, 3600.0).firstOrNull { windowSec / it <= 8 } ?: 7200.0
        // First tick at a multiple of tick at or after the left edge, so labels stay on round
        // times as the window scrolls.
        var tt = ceil(viewMinTime / tick) * tick
        while (tt <= viewMaxTime) {
            val x = axisX(tt)
            drawLine(Color.White.copy(alpha = 0.08f), Offset(x, plot.top), Offset(x, plot.bottom), 1f)
            val t = textMeasurer.measure(timeText(tt), axisStyle)
            drawText(t, topLeft = Offset(x - t.size.width / 2f, plot.bottom + 4.dp.toPx()))
            tt += tick
        }
        // Plot frame is drawn after grid and labels and before the traces.
        drawRect(Color.White.copy(alpha = 0.25f), plot.topLeft, plot.size, style = Stroke(1f))

        // Samples come already shaped by the two histogram modes, the store's display offsets and
        // the left edge of the view.
        val rendered = store.renderedSamples(
            histoModeOf(prefs.histoEbuHistoMode), histoModeOf(prefs.histoAtscHistoMode),
            store.displayOffsets, viewMinTime,
        )
        // Everything inside is clipped to the plot, since timeToX does not clamp and samples left
        // of the window would otherwise spill into the label area.
        clipRect(plot.left, plot.top, plot.right, plot.bottom) {
            drawTrace(rendered, DrawMode.fromRawValue(prefs.histoEbuMode), ebuColor, plot,
                HistogramCanvasTimeToX(plot, viewMinTime, windowSec), HistogramCanvasLufsToY(plot, yMax, yMin),
                { it.timeSec }, { it.ebuLUFS })
            drawTrace(rendered, DrawMode.fromRawValue(prefs.histoAtscMode), atscColor, plot,
                HistogramCanvasTimeToX(plot, viewMinTime, windowSec), HistogramCanvasLufsToY(plot, yMax, yMin),
                { it.atscTimeSec }, { it.atscLUFS })
            drawTrace(rendered, DrawMode.fromRawValue(prefs.histoMomMode), momColor, plot,
                HistogramCanvasTimeToX(plot, viewMinTime, windowSec), HistogramCanvasLufsToY(plot, yMax, yMin),
                { it.momTimeSec }, { it.momLUFS })

            // Playhead
            val playhead = client.playheadSec
            // A NaN, infinite or negative playhead position hides the orange line.
            if (playhead.isFinite() && playhead >= 0.0) {
                val x = axisX(playhead)
                drawLine(Color(0xFFFF9500), Offset(x, plot.top), Offset(x, plot.bottom), 2f)
            }
        }
    }
}

/**
 * One stream as a line (LINE) or a line over a shaded area (FILL). Silence (-100 LUFS and below)
 * and burst gaps break the trace.
 */
private fun DrawScope.drawTrace(
    samples: List<LoudnessHistogramStore.RenderedSample>,
    mode: DrawMode,
    color: Color,
    plot: Rect,
    toX: (Double) -> Float,
    toY: (Double) -> Float,
    time: (LoudnessHistogramStore.RenderedSample) -> Double,
    lufs: (LoudnessHistogramStore.RenderedSample) -> Double,
) {
    // OFF draws nothing, so a hidden stream costs no path building.
    if (mode == DrawMode.OFF) return
    // Points are grouped into runs, each drawn as its own path, so separate runs are never joined
    // by a line.
    val runs = ArrayList<List<Offset>>()
    var run = ArrayList<Offset>()
    for (s in samples) {
        val v = lufs(s)
        // A gap mark closes the current run but keeps its own sample as the start of the next; a
        // sample at or below -100 LUFS closes the run and is dropped. For example, -20, -20, -120,
        // -22 give two runs of 2 points and 1 point.
        if (s.gapBefore || v <= -100.0) {
            if (run.isNotEmpty()) runs += run
            run = ArrayList()
            if (v <= -100.0) continue
        }
        run += Offset(toX(time(s)), toY(v))
    }
    // The last open run is kept too, even if no gap or silence ends it.
    if (run.isNotEmpty()) runs += run
    for (points in runs) {
        val line = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (p in points.drop(1)) lineTo(p.x, p.y)
        }
        // FILL drops from the run's last point to the plot bottom and back under its first point,
        // closing a shaded area below the line.
        if (mode == DrawMode.FILL) {
            val area = Path().apply {
                addPath(line)
                lineTo(points.last().x, plot.bottom)
                lineTo(points[0].x, plot.bottom)
                close()
            }
            // The area uses 30% of the colour's own alpha, so it stays fainter than the stroke.
            drawPath(area, color.copy(alpha = color.alpha * 0.3f))
        }
        // A one-point run has no segment to stroke, so it is shown as a small dot.
        if (points.size == 1) drawCircle(color, 1.5.dp.toPx(), points[0])
        else drawPath(line, color, style = Stroke(width = 2.dp.toPx()))
    }
}

/**
 * Edits the one custom target; the caller decides what Save and Remove change in preferences and
 * the store.
 */
@Composable
private fun CustomTargetDialog(
    startLUFS: Double,
    onSave: (Double, String) -> Unit,
    onRemove: () -> Unit,
    onCancel: () -> Unit,
) {
    val prefs = AppPreferences.shared
    // Starts from the saved custom level when one exists, else from the target shown now; remember
    // keeps edits while the dialog stays open.
    var lufs by remember { mutableDoubleStateOf(if (prefs.userTargetLabel.isNotEmpty()) prefs.userTargetLUFS else startLUFS) }
    var label by remember { mutableStateOf(prefs.userTargetLabel) }
    ScaledDialogSurface {
        // Save passes the trimmed label, or, when it is blank, "Custom" plus the rounded level,
        // for example "Custom -20".
        AlertDialog(
            onDismissRequest = onCancel,
            title = customTargetText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        placeholder = exampleHint,
                        singleLine = true,
                    )
                    // The level changes only in 1 LU steps, and the text shows it rounded to a
                    // whole number.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { lufs -= 1.0 }) { minusText() }
                        Text("%.0f LUFS".format(lufs), modifier = Modifier.padding(horizontal = 12.dp))
                        TextButton(onClick = { lufs += 1.0 }) { plusText() }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { onSave(lufs, label.trim().ifEmpty { "Custom %.0f".format(lufs) }) }, content = saveText)
            },
            dismissButton = {
                Row {
                    // Remove is offered only once a custom target exists.
                    if (prefs.userTargetLabel.isNotEmpty()) TextButton(onClick = onRemove, content = removeText)
                    TextButton(onClick = onCancel, content = cancelText)
                }
            },
        )
    }
}

/**
 * Shared constants, the log mapping of the window slider and the built-in targets.
 */
object HistogramView {
    /**
     * Shortest slider window, 60 s, at slider position 0.
     */
    const val K_SLIDER_MIN: Double = 60.0
    /**
     * Longest fixed window, 5400 s; a stored window at or above it means Auto.
     */
    const val K_SLIDER_MAX: Double = 5400.0
    /**
     * Auto mode never widens the window past two hours.
     */
    const val K_ADAPTIVE_MAX_SPAN_SEC: Double = 2.0 * 3600.0
    /**
     * Bounds applied to the stored half span of the LUFS axis, in LU.
     */
    const val K_SPAN_MIN: Int = 5
    const val K_SPAN_MAX: Int = 24

    /**
     * Exponential mapping from slider position 0..1 to seconds: 0 gives 60 s, 1 gives 5400 s, and
     * 0.5 gives sqrt(60 × 5400) ≈ 569 s.
     */
    fun sliderToSec(s: Double): Double = exp(s * ln(K_SLIDER_MAX / K_SLIDER_MIN) + ln(K_SLIDER_MIN))
    /**
     * Inverse of sliderToSec: 600 s gives ln 10 / ln 90 ≈ 0.51; values outside 60..5400 fall
     * outside 0..1, which the caller clamps.
     */
    fun secToSlider(sec: Double): Double = ln(sec / K_SLIDER_MIN) / ln(K_SLIDER_MAX / K_SLIDER_MIN)

    /**
     * Order matters: stored indexes point into this list, DEFAULT_TARGET_IDX 5 is ATSC A/85 -24,
     * and index 7 (the list size) means the custom target.
     */
    val builtInTargets = listOf(
        LoudnessTarget(lufs = -9.0, label = "Streaming (loud) -9"),
        LoudnessTarget(lufs = -14.0, label = "Streaming -14"),
        LoudnessTarget(lufs = -16.0, label = "Podcast -16"),
        LoudnessTarget(lufs = -18.0, label = "EBU R128 Music -18"),
        LoudnessTarget(lufs = -23.0, label = "EBU R128 -23"),
        LoudnessTarget(lufs = -24.0, label = "ATSC A/85 -24"),
        LoudnessTarget(lufs = -27.0, label = "NETFLIX -27")
    )
}
