/*
 * Draws scale labels over a meter layout, placed next to tagged child composables. Children tagged
 * with meterAnchor store their LayoutCoordinates in a shared MeterAnchorScope and increment its
 * layoutTick. MeterScaleLabelHost owns that scope, records its own root coordinates the same way,
 * and reads layoutTick and rootCoordinates before placing labels. meterLabelConfigs turns the
 * current preferences into a list of anchor ids, each with a horizontal offset and a vertical
 * position. The host converts each anchor's center into root space and places label text there,
 * dropping anchors that are no longer attached.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Marks a composable position for scale-label alignment.
 */
fun Modifier.meterAnchor(id: Int, scope: MeterAnchorScope?): Modifier =
    if (scope != null && id >= 0)
        /**
         * The stored coordinates replace any earlier entry under the same id, so if two
         * composables share an id, whichever was positioned last wins.
         */
        this.onGloballyPositioned { coords ->
            scope.anchorCoords[id] = coords
            scope.layoutTick++
        }.onSizeChanged {
            // A size change alone also increments the tick, even when no coordinates are stored.
            scope.layoutTick++
        }
    else this

/** Plain-call form of [Modifier.meterAnchor], for callers that pass the modifier first. */
@JvmName("meterAnchorOf")
fun meterAnchor(modifier: Modifier, layoutId: Int, scope: MeterAnchorScope?): Modifier = modifier.meterAnchor(layoutId, scope)

/**
 * Returns the label configurations for the current meter preferences.
 */
fun meterLabelConfigs(prefs: AppPreferences): List<MeterLabelConfig> {
    // Preferences are read once here, and the branches below are tested in order; the first match
    // returns.
    val style  = prefs.meterStyle
    val mode   = prefs.meterMode
    val arr    = prefs.trackArrangement
    val ltRt   = prefs.showLtRt

    // Height factor applied to modern-style labels
    val eqExtra = if (prefs.showLoudness) 0.96f else 0.9230769f

    // Right-hand surround anchor depends on whether the format carries an LFE channel
    val surroundRight = if (prefs.surroundFormat.hasLFE) 3 else 5

    // The classic Atmos labels shift -170 when atmosFormat.is72 is true, otherwise -160, on both
    // sides.
    val leftXOffset = if (prefs.atmosFormat.is72) -170f else -160f
    val rightXOffset = if (prefs.atmosFormat.is72) -170f else -160f

    if (style == MeterStyle.CLASSIC && mode == MeterMode.Mono)
        // One config whose ids list holds anchors 2 and 4, so each of those anchors gets a label
        // at the same offset.
        return listOf(MeterLabelConfig(listOf(2, 4), 165f))

    if (style == MeterStyle.CLASSIC && mode == MeterMode.Stereo)
        return listOf(MeterLabelConfig(listOf(2, 4), 145f))

    // Classic surround, ITU arrangement
    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround &&
        arr == TrackArrangement.ITU && !ltRt)
        // With ITU and no ltRt, the left label sits 250 left of anchor 0 and the right label 250
        // right of anchor 3 when the format has LFE, otherwise anchor 5.
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(surroundRight), 250f)
        )

    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround &&
        arr == TrackArrangement.ITU && ltRt)
        // With ltRt, both labels shift left by 250, and the second one moves to anchor 6.
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(6), -250f)
        )

    // Classic surround, SMPTE arrangement
    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround &&
        arr == TrackArrangement.SMPTE && !ltRt)
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(5), 250f)
        )

    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround &&
        arr == TrackArrangement.SMPTE && ltRt)
        // For SMPTE, the result is the same with or without ltRt.
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(5), 250f)
        )

    // Classic 7-channel surround
    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround7 &&
        arr == TrackArrangement.ITU)
        // The right anchor is 3 with LFE, otherwise 7.
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(if (prefs.surroundFormat.hasLFE) 3 else 7), 250f)
        )

    if (style == MeterStyle.CLASSIC && mode == MeterMode.Surround7 &&
        arr == TrackArrangement.SMPTE)
        return listOf(
            MeterLabelConfig(listOf(0), -250f),
            MeterLabelConfig(listOf(7), 250f)
        )

    // Classic Atmos
    if (style == MeterStyle.CLASSIC && mode == MeterMode.Atmos)
        return listOf(
            MeterLabelConfig(listOf(4), leftXOffset),
            MeterLabelConfig(listOf(10), rightXOffset)
        )

    // Classic Atmos 9-channel, per-format offsets
    if (style == MeterStyle.CLASSIC && mode == MeterMode.Atmos9)
        // Any format other than the four handled in the helpers gets an offset of 0 on that side.
        return listOf(
            MeterLabelConfig(listOf(8), atmo9lOffset(prefs)),
            MeterLabelConfig(listOf(10), atmo9rOffset(prefs))
        )

    // ── Modern ────────────────────────────────────────────────────────────────

    if (style == MeterStyle.MODERN && mode == MeterMode.Stereo)
        // Every modern branch yields the same config: anchor 21, no x shift, and y equal to host
        // height times eqExtra. For example, a height of 520 gives about 480, or 499.2 when
        // showLoudness is true.
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Surround && arr == TrackArrangement.ITU)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Surround && arr == TrackArrangement.SMPTE)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Surround7 && arr == TrackArrangement.ITU)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Surround7 && arr == TrackArrangement.SMPTE)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Atmos)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    if (style == MeterStyle.MODERN && mode == MeterMode.Atmos9)
        return listOf(MeterLabelConfig(listOf(21), 0f) { h -> h * eqExtra })

    // ── VU ──

    if (style == MeterStyle.VU && mode == MeterMode.Mix)
        // VU labels only appear in Mix mode.
        return listOf(MeterLabelConfig(listOf(0), -260f))

    // Any unmatched combination yields no configs, so the host draws content without labels.
    return emptyList()
}

private fun atmo9lOffset(p: AppPreferences): Float = when (p.atmosFormat) {
    AtmosFormat.F904, AtmosFormat.F914, AtmosFormat.F906 -> -136f
    AtmosFormat.F916 -> -130f
    else -> 0f
}

private fun atmo9rOffset(p: AppPreferences): Float = when (p.atmosFormat) {
    AtmosFormat.F904, AtmosFormat.F914 -> -150f
    AtmosFormat.F906 -> -140f
    AtmosFormat.F916 -> -135f
    else -> 0f
}

/**
 * Wraps [content] in a Box with [meterAnchor] tracking support.
 * After layout, measures anchor elements and renders label overlays.
 */
@Composable
fun MeterScaleLabelHost(
    modifier: Modifier = Modifier,
    content: @Composable (MeterAnchorScope) -> Unit
) {
    val prefs   = AppPreferences.shared
    // The scope is remembered, so stored anchors and the tick survive recomposition.
    val scope   = remember { MeterAnchorScope() }

    Box(
        modifier = modifier.onGloballyPositioned { coords ->
            scope.rootCoordinates = coords
            scope.layoutTick++
        }.onSizeChanged {
            scope.layoutTick++
        }
    ) {
        content(scope)

        // When showScale is off, content is still drawn but no labels are added.
        if (!prefs.showScale) return@Box
        val tick = scope.layoutTick
        val root = scope.rootCoordinates
        // Placement needs attached root coordinates; until the host has been positioned, nothing
        // is drawn.
        if (tick < 0 || root == null || !root.isAttached) return@Box
        val h = root.size.height.toFloat()

        meterLabelConfigs(prefs).forEach { config ->
            config.ids.forEach { id ->
                val coords = scope.anchorCoords[id] ?: return@forEach
                // Detached anchors are removed so their stale coordinates are not used again.
                if (!coords.isAttached) {
                    scope.anchorCoords.remove(id)
                    return@forEach
                }
                // Unmeasured or zero-sized anchors, or a zero-height host, get no label.
                if (h <= 0f || coords.size.height <= 0 || coords.size.width <= 0) return@forEach
                // The anchor's center is converted into the host's local space, so labelX is
                // relative to the host's top-left corner.
                val center = root.localPositionOf(
                    coords,
                    Offset(coords.size.width / 2f, coords.size.height / 2f)
                )
                val yFrac = config.yPosition(h)
                // yPosition is used directly as a pixel y inside the host; NaN, infinite or
                // negative results are skipped.
                if (!yFrac.isFinite() || yFrac < 0f) return@forEach

                val labelX = center.x + config.xOffset
                Box(
                    modifier = Modifier.layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // The label reports its own size, but is placed so its center lands on
                        // (labelX, yFrac). For example, a label 60 wide at labelX 300 starts at x
                        // 270.
                        layout(placeable.width, placeable.height) {
                            placeable.place(
                                (labelX - placeable.width / 2f).roundToInt(),
                                (yFrac - placeable.height / 2f).roundToInt()
                            )
                        }
                    }
                ) {
                    // Modern style uses horizontal text; every other style uses VerticalText.
                    if (prefs.meterStyle == MeterStyle.MODERN) {
                        HorText(prefs.meterSlabels.rawValue)
                    } else {
                        VerticalText(prefs.meterSlabels.rawValue)
                    }
                }
            }
        }
    }
}

/**
 * Horizontal scale label text.
 */
@Composable
fun HorText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 38.sp,
    color: Color = Color.White.copy(alpha = 0.2f)
) {
    // Defaults are 38sp semi-bold white at 20% alpha; the caller can override size and color.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold
    )
}
