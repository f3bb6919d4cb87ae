/*
 * Shows a live audio spectrum fed by the shared MeterUDPClient, with its settings kept in the
 * shared AppPreferences. SpectrumGateView turns the stream on and picks a default source channel
 * once the channel format is known. It shows a waiting message until enough bins arrive, then
 * hands over to SpectrumAnalyzerView, which lays out the auto-level and offset controls, the
 * canvas and a channel picker. SpectrumCanvasWithOffset polls the data at 20 fps, blends each
 * frame over time into a dB buffer, optionally smooths across bins, and scales the result into a
 * 126 dB window moved by a manual or auto-level offset. The fill is drawn on a warped
 * log-frequency axis, with an optional grid and a tooltip while dragging.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.pow

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Shared constants
// ═══════════════════════════════════════════════════════════════════════

private const val MIN_FREQ = 10f
/**
 * Equals half of binToFreq's default 48000 Hz sample rate, so at the default 4096-point size bin
 * 2048 lands exactly on it and is the highest bin drawn; bins above it get no x position.
 */
private const val MAX_FREQ = 24000f
/**
 * Lower and upper edges of the dB window before any offset is added; the window is always 126 dB
 * tall, and both the manual and the auto-level offset shift it up without stretching it.
 */
private const val DISPLAY_MIN_BASE = -130f
private const val DISPLAY_MAX_BASE = -4f
/**
 * Attack and release blend the newest frame peak into peakTracker; 0.6 means each frame the
 * tracker moves 60% of the way to the new peak.
 */
private const val AUTO_LEVEL_ATTACK = 0.6f    // how fast guard tracks increases
private const val AUTO_LEVEL_RELEASE = 0.6f   // how fast guard tracks decreases
private const val TEMPORAL_SMOOTHING = 0.5f   // 0=instant(fast), 1=frozen(smooth)

/**
 * Log-frequency X position, warped with exponent 1.6.
 */
private fun logX(freq: Float, width: Float): Float {
    // Maps freq's place between log10(10) and log10(24000) to 0..1, then raises it to 1.6, pulling
    // low and mid frequencies left: 10 Hz gives 0, 24000 Hz gives width, and the log midpoint
    // (about 490 Hz) gives about 0.33 of width rather than half.
    val logMin = kotlin.math.log10(MIN_FREQ)
    val logMax = kotlin.math.log10(MAX_FREQ)
    // freq must be above zero, since log10(0) is negative infinity; callers drop bin 0 (0 Hz) by
    // checking MIN_FREQ first.
    val norm = (kotlin.math.log10(freq) - logMin) / (logMax - logMin)
    val warped = norm.toDouble().pow(1.6).toFloat()
    return warped * width
}

/**
 * Converts a bin index to frequency at a fixed 48000/4096 ≈ 11.72 Hz per bin, whatever the actual
 * bin count; bin 0 is 0 Hz and bin 100 is about 1172 Hz.
 */
private fun binToFreq(bin: Int, sampleRate: Float = 48000f, fftSize: Int = 4096): Float {
    return bin * (sampleRate / fftSize)
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Gate
// ═══════════════════════════════════════════════════════════════════════

@Composable
fun SpectrumGateView(modifier: Modifier = Modifier) {
    val client = MeterUDPClient.shared
    val prefs = AppPreferences.shared

    // Runs once on entering composition to turn the stream on; the object built from client is the
    // effect's result, and its dispose runs when this view leaves composition.
    DisposableEffect(Unit) {
        client.setSpectrumEnabled(true)
        SpectrumGateDisposable(client)
    }

    val channelFormat = client.channelFormat

    // Restarts whenever the format key changes, cancelling any run still inside its 500 ms wait,
    // so only the latest format's channel reaches the client.
    LaunchedEffect(channelFormat) {
        val currentFormat = client.channelFormat
        // Nothing is chosen until the format is known; a later change of key starts the effect
        // again.
        if (currentFormat == MeterUDPClient.ChannelFormat.UNKNOWN) return@LaunchedEffect
        client.setSpectrumEnabled(true)

        // Stereo defaults to CH1 and every other known format to CH3; this overwrites any channel
        // the user picked, each time the format key changes.
        val desired = when (currentFormat) {
            MeterUDPClient.ChannelFormat.STEREO -> MeterSpectroSource.CH1
            else -> MeterSpectroSource.CH3
        }

        // The preference changes at once, so the picker highlights the choice, while the client is
        // told only after the delay.
        prefs.meterSpectroSource = desired
        kotlinx.coroutines.delay(500)
        client.setSpectrumChannel(desired.channelIndex)
    }

    Column(modifier = modifier) {
        // The placeholder stays until the format is known and at least 2048 values have arrived,
        // the number of bins below 24 kHz at binToFreq's default resolution.
        if (client.channelFormat == MeterUDPClient.ChannelFormat.UNKNOWN ||
            client.spectrumData.size < 2048
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("〰", color = Color.Gray.copy(alpha = 0.5f), fontSize = 48.sp)
                    Text("Waiting for spectrum data...", color = Color.Gray.copy(alpha = 0.7f), fontSize = 16.sp)
                }
            }
        } else {
            SpectrumAnalyzerView(modifier = Modifier.fillMaxSize())
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Full Analyzer
// ═══════════════════════════════════════════════════════════════════════

@Composable
fun SpectrumAnalyzerView(modifier: Modifier = Modifier) {
    val client = MeterUDPClient.shared
    val prefs = AppPreferences.shared

    val format = client.channelFormat
    // Recomputed only when the format key changes; an empty list hides the channel picker below.
    val availableChannels = remember(format) {
        MeterSpectroSource.availableChannels(client.channelFormat)
    }

    Column(modifier = modifier.padding(16.dp)) {
        // ── Controls ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Audio Format", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(client.channelFormat.displayName,
                 fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("Auto Level")
            Switch(
                checked = prefs.spectrumAutoLevel,
                onCheckedChange = { prefs.spectrumAutoLevel = it }
            )

            // The offset slider appears only with auto level off, because the canvas's displayMin
            // and displayMax ignore spectrumOffset while auto level is on.
            if (!prefs.spectrumAutoLevel) {
                Spacer(Modifier.width(8.dp))
                Text("Offset:", style = MaterialTheme.typography.labelSmall)
                // The 0..50 dB range shifts the 126 dB window up; at 50 it spans -80 to 46 dB. The
                // label truncates, so 12.9 shows as 12dB.
                Slider(
                    value = prefs.spectrumOffset,
                    onValueChange = { prefs.spectrumOffset = it },
                    modifier = Modifier.width(100.dp),
                    valueRange = 0f..50f
                )
                Text("${prefs.spectrumOffset.toInt()}dB",
                     style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Spectrum Canvas ──
        SpectrumCanvasWithOffset(
            data = client.spectrumData,
            showSmoothed = prefs.showSmoothed,
            smoothingFactor = prefs.smoothingFactor,
            displayOffset = prefs.spectrumOffset,
            autoLevel = prefs.spectrumAutoLevel,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black)
        )

        // ── Channel Picker ──
        if (availableChannels.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("Source Channel", color = Color.Gray,
                 style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(8.dp))

            // Tapping a channel stores it and sends its index to the client at once, unlike the
            // gate's delayed default.
            ChannelPickerView(
                channels = availableChannels,
                selectedChannel = prefs.meterSpectroSource,
                format = client.channelFormat,
                onChannelChanged = { ch ->
                    prefs.meterSpectroSource = ch
                    client.setSpectrumChannel(ch.channelIndex)
                }
            )
        }
    }

    // Turns the stream on again when this view enters composition, separately from the gate's
    // effect; its dispose object also comes from client.
    DisposableEffect(Unit) {
        client.setSpectrumEnabled(true)
        SpectrumAnalyzerDisposable(client)
    }
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Spectrum Canvas
// ═══════════════════════════════════════════════════════════════════════

@Composable
fun SpectrumCanvasWithOffset(
    data: List<Float>,
    showSmoothed: Boolean,
    smoothingFactor: Double,
    displayOffset: Float,
    autoLevel: Boolean,
    modifier: Modifier = Modifier
) {
    val prefs = AppPreferences.shared

    // Rolling average buffer in dB
    val smoothedDataDb = remember { mutableStateOf<FloatArray?>(null) }
    // Normalized 0..1 heights that are actually drawn; a new array is assigned on each rebuild, so
    // each assignment triggers a redraw, while smoothedDataDb is changed in place.
    val smoothed = remember { mutableStateOf<FloatArray>(floatArrayOf()) }

    // Tracked state for current params (needed for rebuildData rebuilds)
    val activeShowSmoothed = rememberUpdatedState(showSmoothed)
    // These holders let the 20 fps loop, started once, read the latest arguments on each tick
    // without restarting when they change.
    val activeSmoothingFactor = rememberUpdatedState(smoothingFactor)
    val activeAutoLevel = rememberUpdatedState(autoLevel)
    val activeDisplayOffset = rememberUpdatedState(displayOffset)
    val activeData = rememberUpdatedState(data)
    // Shift applied to the window while auto level is on; set only by updateAutoLevel and kept
    // between 0 and 60 dB.
    val autoLevelOffset = remember { mutableFloatStateOf(0f) }

    // Combined display range: base + auto-level offset when active
    val displayMin = { if (activeAutoLevel.value) autoLevelOffset.floatValue + DISPLAY_MIN_BASE
                       else activeDisplayOffset.value + DISPLAY_MIN_BASE }
    // With auto level on, an offset of 20 gives a window of -110 to 16 dB; with it off, the manual
    // offset is added the same way.
    val displayMax = { if (activeAutoLevel.value) autoLevelOffset.floatValue + DISPLAY_MAX_BASE
                       else activeDisplayOffset.value + DISPLAY_MAX_BASE }

    // Normalize a dB value into 0..1 of the display range
    fun normalize(dbValue: Float): Float {
        val min = displayMin()
        val max = displayMax()
        // Values outside the window clamp to its edges; in the base window -130..-4, -67 dB maps
        // to 63/126 = 0.5 and -140 dB maps to 0.
        val clamped = minOf(maxOf(dbValue, min), max)
        return (clamped - min) / (max - min)
    }

    // Apply smoothing to raw dB values
    fun smooth(raw: FloatArray, factor: Double): FloatArray {
        // Arrays of zero or one bin are returned as they are; rebuildData only reads the result.
        if (raw.size <= 1) return raw
        val result = raw.copyOf()
        val f = factor.toFloat()
        for (i in 1 until result.size) {
            // One-pole filter from low to high bins, each output mixing the previous
            // already-smoothed bin with this raw bin, so peaks spread toward higher frequencies;
            // with factor 0.5, raw -60 then -20 gives -60 then -40, and factor 0 leaves the data
            // unchanged.
            result[i] = f * result[i - 1] + (1f - f) * result[i]
        }
        return result
    }

    // Rebuild smoothed data from dB source using current params (normalized)
    fun rebuildData() {
        // Before any frame has arrived, the drawn array is emptied, so the canvas draws no fill.
        val source = smoothedDataDb.value ?: run { smoothed.value = floatArrayOf(); return }
        // Cross-bin smoothing works on a copy at each rebuild, so the dB buffer itself carries
        // only temporal blending.
        val smoothedDb = if (activeShowSmoothed.value) smooth(source, activeSmoothingFactor.value) else source
        smoothed.value = FloatArray(smoothedDb.size) { normalize(smoothedDb[it]) }
    }

    // Exponential decay for auto level guard tracking
    val peakTracker = remember { mutableFloatStateOf(DISPLAY_MIN_BASE + 24f) }

    fun updateAutoLevel(freshData: FloatArray) {
        if (!activeAutoLevel.value || freshData.isEmpty()) return
        // The fallback is never reached, since empty input already returned above.
        val currentPeak = freshData.maxOrNull() ?: (DISPLAY_MIN_BASE + 24f)
        // Exponential tracking: attack on rising peaks, release otherwise
        peakTracker.floatValue = if (currentPeak > peakTracker.floatValue) {
            // Example: a tracker at -106 and a frame peak of -40 gives 0.6·-40 + 0.4·-106 = -66.4.
            AUTO_LEVEL_ATTACK * currentPeak + (1 - AUTO_LEVEL_ATTACK) * peakTracker.floatValue
        } else {
            AUTO_LEVEL_RELEASE * currentPeak + (1 - AUTO_LEVEL_RELEASE) * peakTracker.floatValue
        }
        // Keeps about 10 dB of room above the tracked peak: a tracker of 20 gives offset 30 and
        // window -100..26, while any tracker at or below -10 gives 0 and leaves the base window.
        autoLevelOffset.floatValue = (peakTracker.floatValue + 10f).coerceIn(0f, 60f)
    }

    // Set from the canvas size callback; the binX effect waits until it is positive.
    val canvasWidthPx = remember { mutableFloatStateOf(0f) }
    // Cached x per bin for the hover lookup, with -1 marking bins outside 10 Hz..24 kHz; the draw
    // pass builds its own table by the same rule.
    val binX = remember { mutableStateOf<FloatArray>(floatArrayOf()) }
    val hoverInfo = remember { mutableStateOf<HoverInfo?>(null) }

    // Finds the bin whose x is nearest the touch by a linear scan, skipping -1 entries; returns
    // without touching the tooltip when there is no dB buffer or x table yet.
    fun updateHover(position: Offset) {
        val sm = smoothedDataDb.value ?: return
        val xs = binX.value
        if (xs.isEmpty()) return
        var minDist = Float.MAX_VALUE
        var closestBin = 0
        for (i in xs.indices) {
            if (xs[i] < 0) continue
            val d = kotlin.math.abs(xs[i] - position.x)
            if (d < minDist) { minDist = d; closestBin = i }
        }
        // If every entry is -1, closestBin stays 0 and the tooltip shows 0 Hz.
        val freq = binToFreq(closestBin)
        // The level shown is the temporally blended dB value, before cross-bin smoothing and
        // normalization; an index outside the buffer, as after a size change, falls back to -106
        // dB.
        val level = if (closestBin in sm.indices) sm[closestBin] else -106f
        hoverInfo.value = HoverInfo(freq, level, position)
    }

    // Rebuilt only when the width or the bin count changes, not on every frame.
    LaunchedEffect(canvasWidthPx.floatValue, data.size) {
        val w = canvasWidthPx.floatValue
        if (w <= 0f || data.isEmpty()) return@LaunchedEffect
        binX.value = FloatArray(data.size) { bin ->
            val freq = binToFreq(bin)
            if (freq < MIN_FREQ || freq > MAX_FREQ) -1f
            else logX(freq, w)
        }
    }

    // Rebuild when parameters change (offset, auto level, smoothing on/off, smoothing factor)
    LaunchedEffect(displayOffset, autoLevel, showSmoothed, smoothingFactor) {
        // Redraws right after a parameter change instead of waiting for the next loop tick.
        rebuildData()
    }

    // Constant-rate fetch + accumulate loop (20 fps)
    LaunchedEffect(Unit) {
        // Runs until the composable leaves composition, when the effect is cancelled at the delay;
        // 1000/20 gives a 50 ms tick.
        while (true) {
            kotlinx.coroutines.delay(1000L / 20)
            if (activeData.value.isNotEmpty()) {
                // Copies the latest list, so the blend below never writes into the client's data.
                val freshData = activeData.value.toFloatArray()
                val curDb = smoothedDataDb.value
                // A buffer of matching size is blended; a missing buffer or a changed bin count is
                // replaced with this frame.
                if (curDb != null && curDb.size == freshData.size) {
                    val sigThreshold = -100f
                    // A frame counts as signal when any single bin reaches -100 dB; otherwise it
                    // is treated as silence.
                    val hasSignal = freshData.any { it >= sigThreshold }
                    if (hasSignal) {
                        // Real signal — smooth at dB level
                        for (i in curDb.indices) {
                            // With TEMPORAL_SMOOTHING at 0.5, each bin moves halfway to the new
                            // value: -80 held and -40 fresh gives -60.
                            curDb[i] = TEMPORAL_SMOOTHING * curDb[i] + (1f - TEMPORAL_SMOOTHING) * freshData[i]
                        }
                        // Auto level follows only frames with signal, so during silence the window
                        // stays where it was.
                        updateAutoLevel(freshData)
                    } else {
                        // No signal — release
                        val silenceFloor = -120f
                        // Bins fall 6 dB per 50 ms frame, 120 dB a second, and stop at -120; a bin
                        // at -60 reaches the floor after 10 frames, half a second.
                        val decayPerFrame = 6f
                        for (i in curDb.indices) {
                            if (curDb[i] <= silenceFloor) continue
                            curDb[i] = maxOf(curDb[i] - decayPerFrame, silenceFloor)
                        }
                    }
                    rebuildData()
                } else {
                    // The fresh copy becomes the buffer, which later frames then blend in place.
                    smoothedDataDb.value = freshData
                    updateAutoLevel(freshData)
                    rebuildData()
                }
            }
        }
    }

    val textMeasurer = rememberTextMeasurer()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Size changes feed canvasWidthPx; during a drag the tooltip follows the finger and is
        // removed when the drag ends, and consuming each change keeps parents from also handling
        // it.
        Canvas(modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { canvasWidthPx.floatValue = it.width.toFloat() }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { offset -> updateHover(offset) },
                    onDragEnd = { hoverInfo.value = null },
                    onDrag = { change, _ ->
                        change.consume()
                        updateHover(change.position)
                    }
                )
            }
        ) {
            val w = size.width
            val h = size.height

            // Pre-compute X position table
            val xs = FloatArray(data.size) { bin ->
                val freq = binToFreq(bin)
                if (freq < MIN_FREQ || freq > MAX_FREQ) -1f else logX(freq, w)
            }

            // Draws only when the drawn array matches the current bin count, so xs and smoothed
            // share indices; during a size change the fill is skipped until the next rebuild.
            if (smoothed.value.isNotEmpty() && smoothed.value.size == data.size) {

                // ── Filled Area ──────────────────────────────────────────
                val fillPath = Path()
                var hasValidPoint = false
                // Build top edge of filled area
                for (i in smoothed.value.indices) {
                    val x = xs[i]
                    if (x < 0) continue
                    // Heights are fractions of the canvas measured up from the bottom: with h at
                    // 400, a value of 0.25 puts the point at y 300.
                    val barHeight = smoothed.value[i] * h
                    val y = h - barHeight
                    // The first in-range bin starts the path at the bottom edge and rises to its
                    // level, giving the fill a vertical left side.
                    if (!hasValidPoint) {
                        fillPath.moveTo(x, h)
                        fillPath.lineTo(x, y)
                        hasValidPoint = true
                    } else {
                        fillPath.lineTo(x, y)
                    }
                }
                // The shape drops to the bottom at the last in-range x, and close() returns to the
                // start, leaving a solid area under the curve.
                if (hasValidPoint) {
                    // Close shape down to bottom
                    fillPath.lineTo(
                        xs.lastOrNull { it >= 0 } ?: 0f,
                        h
                    )
                    fillPath.close()

                    // Gradient pre-built in AppPreferences.spectrumGradientPreset.
                    val brush = prefs.spectrumGradientPreset.verticalBrush()

                    drawPath(path = fillPath, brush = brush)
                }

                // No stroke overlay — filled area only
            }

            // Grid overlay
            if (prefs.spectrumGrid) {
                // Drawn after the fill, so lines and labels sit on top, and with the same window,
                // so dB lines match the curve.
                drawSpectrumGrid(textMeasurer, w, h, displayMin(), displayMax())
            }
        }

        // ── Tooltip ────────────────────────────────────────────────────
        hoverInfo.value?.let { info ->
            Text(
                text = String.format("%.0f Hz  ·  %.1f dB", info.frequency, info.level),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset { IntOffset(x = info.position.x.toInt() + 12, y = (info.position.y - 24f).toInt()) }
                    .background(
                        Color.Black.copy(alpha = 0.85f),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(6.dp),
                color = Color.White
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Drawing Grid Overlay
// ═══════════════════════════════════════════════════════════════════════

private fun DrawScope.drawSpectrumGrid(
    textMeasurer: TextMeasurer,
    width: Float,
    height: Float,
    displayMin: Float,
    displayMax: Float
) {
    // Frequency lines use the same logX mapping as the fill; 10 Hz falls at x 0.
    val freqLines = listOf(10f, 20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10000f, 20000f)
    // Lines outside the current window are clamped by normalizeLevel to its top or bottom edge, so
    // several can overlap there.
    val dbLines = listOf(-120f, -110f, -100f, -90f, -80f, -70f, -60f, -50f, -40f, -30f, -20f, -10f, 0f)

    // Vertical frequency lines
    for (freq in freqLines) {
        val x = logX(freq, width)
        drawLine(
            color = Color.White.copy(alpha = 0.25f),
            start = Offset(x, 0f),
            end = Offset(x, height),
            strokeWidth = 1f
        )
    }

    // Horizontal dB lines
    for (db in dbLines) {
        // y counts down from the top: in the base window, -67 dB lands at mid height.
        val y = height - normalizeLevel(displayMin, displayMax, db) * height
        drawLine(
            color = Color.White.copy(alpha = 0.15f),
            start = Offset(0f, y),
            end = Offset(width, y),
            strokeWidth = 1f
        )
    }

    // Frequency labels
    val freqLabels = listOf(20f to "20", 50f to "50", 100f to "100", 200f to "200",
                            500f to "500", 1000f to "1k", 2000f to "2k", 5000f to "5k",
                            10000f to "10k", 20000f to "20k")

    val labelStyle = TextStyle(
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium
    )

    for ((freq, label) in freqLabels) {
        val x = logX(freq, width)
        // Labels within 30 px of either side are skipped.
        if (x <= 30f || x >= width - 30f) continue
        val layout = textMeasurer.measure(label, labelStyle)
        // Each label is centered on its line, 8 px above the bottom edge.
        val y = height - 8f - layout.size.height
        drawText(layout, topLeft = Offset(x - layout.size.width / 2f, y))
    }

    // dB labels
    for (db in dbLines) {
        val y = height - normalizeLevel(displayMin, displayMax, db) * height
        // Labels within 15 px of the top or bottom are skipped, which also hides the labels of
        // lines clamped to the edges.
        if (y <= 15f || y >= height - 15f) continue
        // Only the 0 dB line carries a unit; the others show the bare number.
        val label = if (db == 0f) "0 dB" else "${db.toInt()}"
        val layout = textMeasurer.measure(label, labelStyle)
        drawText(layout, topLeft = Offset(8f, y - layout.size.height / 2f))
    }
}

/**
 * Same clamp-and-scale as the canvas's normalize, but with the window passed in as values taken at
 * draw time.
 */
private fun normalizeLevel(min: Float, max: Float, db: Float): Float {
    return (minOf(maxOf(db, min), max) - min) / (max - min)
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Channel Picker
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun ChannelPickerView(
    channels: List<MeterSpectroSource>,
    selectedChannel: MeterSpectroSource,
    format: MeterUDPClient.ChannelFormat,
    onChannelChanged: (MeterSpectroSource) -> Unit
) {
    // Columns by channel count: 1 or 2 channels in 2 columns, up to 6 in one row of 6, 7 or 8 in
    // one row of 8, 9 to 12 in rows of 6, and more in rows of 8.
    val columns = when (channels.size) {
        in 1..2 -> 2
        in 3..6 -> 6
        in 7..8 -> 8
        in 9..12 -> 6
        else -> 8
    }

    // Fixed at 120 dp tall; rows beyond that scroll inside the grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.height(120.dp)
    ) {
        items(channels) { ch ->
            val isSelected = selectedChannel == ch
            // Above nine channels, labels become the one-based number from rawValue; otherwise
            // they use the name for the current format.
            val label = if (channels.size > 9) {
                "${ch.rawValue + 1}"
            } else {
                ch.name(format)
            }

            Text(
                text = label,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (isSelected) Color.Blue else Color.Transparent,
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clickable { onChannelChanged(ch) },
                style = MaterialTheme.typography.labelSmall,
                color = if (isSelected) Color.White else Color.Gray
            )
        }
    }
}
