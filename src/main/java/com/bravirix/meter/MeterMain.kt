/*
 * Builds the app's root UI: a black backdrop holds a fixed 1280×800 dp design canvas that is
 * scaled down to fit the window, with a splash view fading out on top of it. ScaledDesignSurface
 * records the space it is given, works out a fit factor and publishes it through LocalDesignScale.
 * ScaledDialogSurface reads that factor back to shrink density for content drawn outside the
 * canvas. ContentView stacks the header, a meter area driven by tap and swipe gestures, the logo,
 * a connection status row and up to three dismissable overlays, reading and writing shared
 * preference, client and stats objects.
 */
package com.bravirix.meter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Scale factor applied by [ScaledDesignSurface] to fit its fixed design canvas into the
 * available space. Defaults to 1 outside the surface.
 */
val LocalDesignScale = staticCompositionLocalOf { 1f }

/**
 * Lays its content out at the design size and shrinks it to fit, but never enlarges it. The
 * measure pass writes the size it was given into measuredSize, and that state change makes this
 * composable recompose with an updated LocalDesignScale.
 */
@Composable
private fun ScaledDesignSurface(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Stays IntSize.Zero until the first measure pass, so the first composition publishes a scale
    // of 1.
    val measuredSize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val targetWidthPx = with(density) { width.toPx() }
    val targetHeightPx = with(density) { height.toPx() }
    // For example, with 1024×600 px available at density 1, the ratios are 0.8 and 0.75, so the
    // scale is 0.75. With 1920×1080 px the ratios are 1.5 and 1.35, which are capped to 1.
    val scale = if (measuredSize.value.width > 0 && measuredSize.value.height > 0) {
        minOf(measuredSize.value.width / targetWidthPx, measuredSize.value.height / targetHeightPx)
            .coerceAtMost(1f) // never scale *up* past the design's intended size
    } else {
        1f // before first measurement
    }
    // This scale comes from the last recorded measurement. The layer scale below is recomputed
    // from the live constraints, so drawing is right even in the pass before recomposition catches
    // up.
    CompositionLocalProvider(LocalDesignScale provides scale) {
        // Records the available size and lays the content out at the design size, scaled to fit.
        val measurePolicy = remember(width, height) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // The surface takes the maximum constraints as its own size, so it relies on
                    // bounded constraints such as those from fillMaxSize.
                    val available = IntSize(constraints.maxWidth, constraints.maxHeight)
                    // Writes only on a change, so repeated measure passes don't invalidate the
                    // composition again.
                    if (measuredSize.value != available) measuredSize.value = available
                    val designWidthPx = width.roundToPx()
                    val designHeightPx = height.roundToPx()
                    val fit = if (available.width > 0 && available.height > 0) {
                        minOf(available.width.toFloat() / designWidthPx, available.height.toFloat() / designHeightPx)
                            .coerceAtMost(1f)
                    } else {
                        1f
                    }
                    // Each child is measured at exactly the design size, whatever space is
                    // available, so children always lay out against 1280×800 dp.
                    val placeables = measurables.map { it.measure(Constraints.fixed(designWidthPx, designHeightPx)) }
                    return layout(available.width, available.height) {
                        placeables.forEach {
                            // The scale is applied in a graphics layer, so the child keeps its
                            // design-size layout. Scaling from the top-left corner leaves any
                            // spare space at the right and bottom, where the black backdrop shows.
                            it.placeWithLayer(0, 0) {
                                scaleX = fit
                                scaleY = fit
                                transformOrigin = TransformOrigin(0f, 0f)
                            }
                        }
                    }
                }
            }
        }
        Layout(
            modifier = modifier,
            content = content,
            measurePolicy = measurePolicy,
        )
    }
}

/**
 * Scales LocalDensity by [LocalDesignScale] so content shown outside the
 * [ScaledDesignSurface], such as dialogs and popups, matches the scaled design.
 */
@Composable
fun ScaledDialogSurface(content: @Composable () -> Unit) {
    val scale = LocalDesignScale.current
    val baseDensity = LocalDensity.current
    // For example, with density 2.0 and scale 0.75 the density becomes 1.5, so 100.dp takes 150 px
    // instead of 200 px. sp values scale the same way because fontScale is kept unchanged.
    CompositionLocalProvider(
        LocalDensity provides Density(density = baseDensity.density * scale, fontScale = baseDensity.fontScale),
    ) {
        content()
    }
}

@Composable
fun MeterAppRoot() {
    // Cleared by the callback passed to SplashScreenView, which starts the 350 ms fade-out.
    val showSplash = remember { mutableStateOf(true) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        ScaledDesignSurface(width = 1280.dp, height = 800.dp, modifier = Modifier.fillMaxSize(), content = ComposableSingletons.contentViewLambda)
        // Declared after the design surface, so the splash is drawn over it until it has faded
        // out.
        AnimatedVisibility(visible = showSplash.value, exit = fadeOut(animationSpec = tween(350))) {
            SplashScreenView { showSplash.value = false }
        }
    }
}

/** Connection status dot plus, when connection debugging is enabled, live connection stats. */
@Composable
private fun ConnectionStatusView(modifier: Modifier = Modifier) {
    val prefs = AppPreferences.shared
    val serialComm = MeterSerialComm
    val meterStats = MeterStats

    // The when covers each ConnectionStatus subtype, mapping it to the colour of the status dot.
    val statusColor = when (serialComm.status) {
        is ConnectionStatus.Connected -> Color.Green
        is ConnectionStatus.Connecting -> Color.Yellow
        is ConnectionStatus.Error -> Color.Red
        is ConnectionStatus.Disconnected -> Color.Gray
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(top = 17.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(statusColor),
            )
            // Takes up the free width, so the debug text is pushed to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // Shown when connection debugging is on; tapping resets the stats
            if (prefs.debugConn) {
                TextButton( onClick = { meterStats.resetStats() }, contentPadding = PaddingValues(0.dp)){
                    Text(
                        text = "Meter Tick: " + serialComm.refreshTick + String.format(" - UDP Jitter: %.1f ms", meterStats.jitter) + " - UDP Updates:" + meterStats.udpUpdatesPerSecond + "/sec"+
                               " - Meter Refresh Rate:" +
                                // Screen updates divided by the number of channel pairs
                                (meterStats.screenUpdatesPerSecond / maxOf(1, MeterUDPClient.shared.channelFormat.channelCount / 2)) + "/sec" +
                               " - UDP IP Source:" + when (prefs.unicastHost) {
                                 "127.0.0.1" -> "Localhost"
                                 else -> prefs.unicastHost
                               },
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        modifier = Modifier.padding(end = 12.dp))
                    }
            }
        }
    }
}

@Composable
fun ContentView() {
    val prefs = AppPreferences.shared
    val udpClient = MeterUDPClient.shared
    val showingConfig = remember { mutableStateOf(false) }
    // Read during composition, so the server selection overlay below follows this flag.
    val needsServerSelection = udpClient.needsServerSelection

    val view = LocalView.current
    // SideEffect runs after each successful recomposition, so the window's keep-screen-on flag
    // follows the preference.
    SideEffect { view.keepScreenOn = prefs.keepScreenAwake }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            HeaderView(showingConfig)

            MeterView(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures(onTap = { resetAllPeaks() }) }
                    // Tap resets peak holds; swipe up opens server selection;
                    // swipe left/right toggles the spectrogram/histogram styles.
                    .pointerInput(Unit) {
                        // Adds up the drag deltas of one gesture. It lives in the pointerInput
                        // coroutine, which keyed on Unit is never restarted, and it is reset at
                        // each drag start.
                        var totalDrag = Offset.Zero
                        // A gesture counts only if its total distance is at least 50 px. For
                        // example, dx = -60 and dy = 10 gives about 60.8 px, horizontal, so it is
                        // a left swipe. dx = 30 and dy = -45 gives about 54 px, vertical and
                        // upward, so it opens server selection. dx = 35 and dy = 35 gives about
                        // 49.5 px and is ignored.
                        detectDragGestures(
                            onDragStart = { totalDrag = Offset.Zero },
                            onDragEnd = {
                                val dx = totalDrag.x; val dy = totalDrag.y
                                if (totalDrag.getDistance() >= 50f) {
                                    // Setting the client's flag is all that is needed here. The
                                    // recomposition it triggers shows the server selection
                                    // overlay.
                                    if (abs(dx) <= abs(dy) && dy < -40f) { // vertical dominant swipe UP
                                        udpClient.needsServerSelection = true
                                    } else if (abs(dx) > abs(dy)) { // horizontal dominant
                                        val canShowHistogram = prefs.showLoudness || prefs.showDialLoudness
                                        if (dx < -40f) { // swipe LEFT -> show spectrogram (preserving prev style)
                                            val prev = prefs.previousMeterStyle
                                            // A left swipe from HISTO returns to the remembered
                                            // style. Otherwise it enters SPECTRO and remembers the
                                            // current style. For example, CLASSIC then a right
                                            // swipe gives HISTO with CLASSIC remembered, and a
                                            // left swipe then gives CLASSIC with nothing
                                            // remembered. From HISTO with nothing remembered, a
                                            // left swipe gives SPECTRO with HISTO remembered.
                                            if (prefs.meterStyle == MeterStyle.HISTO && prev != null) {
                                                prefs.meterStyle = prev
                                                prefs.previousMeterStyle = null
                                            } else if (prefs.meterStyle != MeterStyle.SPECTRO) {
                                                prefs.previousMeterStyle = prefs.meterStyle
                                                prefs.meterStyle = MeterStyle.SPECTRO
                                            }
                                        } else if (dx > 40f) { // swipe RIGHT -> show histogram (only if loudness is shown)
                                            val prev = prefs.previousMeterStyle
                                            // This mirrors the left swipe. Entering HISTO needs a
                                            // loudness display to be shown, but returning from
                                            // SPECTRO to a remembered style does not.
                                            if (prefs.meterStyle == MeterStyle.SPECTRO && prev != null) {
                                                prefs.meterStyle = prev
                                                prefs.previousMeterStyle = null
                                            } else if (prefs.meterStyle != MeterStyle.HISTO && canShowHistogram) {
                                                prefs.previousMeterStyle = prefs.meterStyle
                                                prefs.meterStyle = MeterStyle.HISTO
                                            }
                                        }
                                    }
                                }
                            },
                            onDrag = { change, drag -> change.consume(); totalDrag += drag },
                        )
                    },
            )
        }
        // Logo overlay, shifted further down for the classic and spectrogram styles
        // when neither loudness nor timecode is shown
        val logoShiftDown = !prefs.showLoudness && !prefs.showTimecode
            && (prefs.meterStyle == MeterStyle.CLASSIC || prefs.meterStyle == MeterStyle.SPECTRO)
        // The offset is applied in absolute terms, so it does not mirror in right-to-left layouts.
        Logo(showingConfig, modifier = Modifier.absoluteOffset(x = 5.dp, y = if (logoShiftDown) 20.dp else 10.dp))
        // Declared after the meters and the logo, so the status row is drawn above them.
        ConnectionStatusView()
        // The dialogs are Box children, drawn over the meters, which keep their own height.
        if (showingConfig.value) {
            DialogOverlay(onDismiss = { showingConfig.value = false }) {
                PreferencesContainer(showingConfig)
            }
        }
        if (needsServerSelection) {
            DialogOverlay(
                onDismiss = { udpClient.needsServerSelection = false },
                content = { ServerSelectionSheet() },
            )
        }
        if (prefs.showingHelp) {
            DialogOverlay(
                onDismiss = { prefs.showingHelp = false },
                content = { KeyboardHelpSheet() },
            )
        }
    }
}

@Composable
private fun DialogOverlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // A tap anywhere on the dimmed backdrop dismisses the dialog. The ripple is turned off by
    // passing a null indication.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes 72% of the width and 85% of the height, centred by the outer Box.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}, // swallow clicks so they don't reach the backdrop
                ),
        ) {
            content()
        }
    }
}

/** Clears the peak hold on every channel. */
private fun resetAllPeaks() {
    // Iterates over whatever channels MeterSerialComm holds at that moment, so nothing happens
    // when there are none.
    for (channelData in MeterSerialComm.channels) channelData.resetPeakHold()
}
