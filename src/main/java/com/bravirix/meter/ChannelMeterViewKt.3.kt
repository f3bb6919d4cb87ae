package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================================================================
// Previews
// ============================================================================

@Preview
@Composable
private fun ChannelStereoViewPreview() {
    // The same ChannelData instance feeds both sides, so the preview shows identical left and
    // right meters.
    val data = remember { ChannelData().also { SharedConstants.configureChannelChain(it) } }
    ChannelPairView(
        dataLeft = data,
        dataRight = data,
        labelTitleLeft = "IN L",
        labelTitleRight = "IN R",
    )
}

// ============================================================================
// ChannelMonoView
// ============================================================================

@Composable
fun ChannelMonoView(
    left: ChannelData,
    labelTitle: String,
    modifier: Modifier = Modifier,
    highlightState: Int = -1,
    anchorScope: MeterAnchorScope? = null,
) {
    val shared = AppPreferences.shared

    Column(modifier = modifier) {
        // The weight lets the meter row take all the height left over after the optional phase
        // section beneath it.
        Row(modifier = Modifier.weight(1f).padding(top = 0.0.dp, bottom = 5.0.dp)) {
            MeterBar(
                data = left,
                labelTitle = labelTitle,
                modifier = Modifier
                    .width(110.0.dp)
                    .fillMaxHeight()
                    .meterAnchor(id = highlightState, scope = anchorScope),
            )
        }
        // The placeholder is added only when the phase meter preference is on, which matches the
        // condition under which the phase sections render.
        if (shared.showPhaseMeter) {
            Column {
                // Fully transparent text that still takes up layout space. It keeps this column's
                // height equal to the visible "Phase" caption used in the other channel views.
                Text(text = "Phase", modifier = Modifier.padding(bottom = 2.0.dp), color = Color.White.copy(alpha = 0f))
                // With zero width this draws nothing, yet it still contributes its 18 dp height
                // and padding so the rows stay aligned.
                PhaseBarDummy(
                    modifier = Modifier
                        .width(0.0.dp)
                        .height(18.0.dp)
                        .padding(top = 2.0.dp, bottom = 8.0.dp),
                )
            }
        }
    }
}

// ============================================================================
// Helper composables
// ============================================================================

@Composable
fun VerticalText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 10.sp,
) {
    val style = MaterialTheme.typography.labelSmall.copy(
        color = color,
        fontSize = fontSize,
    )
    val measurer = rememberTextMeasurer()
    // Re-measured only when the text or style changes; the cached layout drives both the canvas
    // size and the vertical centring below.
    val layout = remember(text, style) { measurer.measure(text, style) }
    // Width and height are swapped for the rotated text
    Canvas(
        modifier = modifier.size(
            width = layout.size.height.dp,
            height = layout.size.width.dp,
        ),
    ) {
        // Rotating about the canvas centre turns the horizontally measured text to read bottom to
        // top. The canvas dimensions are already swapped, so the rotated run fits the box.
        rotate(degrees = -90f, pivot = Offset(size.width / 2f, size.height / 2f)) {
            drawText(
                textMeasurer = measurer,
                text = text,
                style = style,
                topLeft = Offset(
                    x = 0f,
                    y = size.height / 2f - layout.size.height / 2f,
                ),
            )
        }
    }
}

@Composable
fun TitleLabel(title: String) {
    Text(
        text = title.uppercase(),
        style = MaterialTheme.typography.labelSmall.copy(
            letterSpacing = 1.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
        ),
    )
}

/**
 * This is a thin alias that forwards every argument unchanged to MeterBarMini.
 */
@Composable
fun MeterBar(
    data: ChannelData,
    labelTitle: String,
    modifier: Modifier = Modifier,
) = MeterBarMini(
    data = data,
    labelTitle = labelTitle,
    modifier = modifier,
)

@Composable
fun PhaseBar(
    cornerRadius: Int,
    modifier: Modifier = Modifier,
) {
    val barWidth = 12.0
    // The dash overlay appears only when cornerRadius is exactly 1; every other value, including
    // the 0 passed by the phase sections here, leaves it hidden.
    val showDash = cornerRadius == 1
    val gradientColors = remember { listOf<Color>() }
    val phasePosition = 0.5f

    Box(
        modifier = modifier
            .height(height = barWidth.dp)
            .meterFrame(
                Modifier
                    .layout { measurable, constraints ->
                        val height = barWidth.dp.roundToPx()
                        // Whatever the incoming height, the child is forced to the full available
                        // width and a height of barWidth converted to pixels. For example, 12 dp
                        // at density 2 gives 24 px.
                        val placeable = measurable.measure(
                            Constraints.fixed(constraints.maxWidth, height),
                        )
                        // The reported size is the fixed width by barWidth height, so the parent
                        // reserves a strip of exactly that shape before the -90 degree rotation is
                        // applied.
                        layout(placeable.width, placeable.height) {
                            placeable.placeRelative(0, 0)
                        }
                    }
                    .rotate(-90f),
            ),
    ) {
        // Gradient layer: vertical gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.verticalGradient(gradientColors),
            )
        }

        // Dash text overlay when cornerRadius == 1
        if (showDash) {
            Text(
                text = "—",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = Color(0xCCCCCC),
                ),
                maxLines = 1,
            )
        }

        // Center tick line
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The tick sits at half the width and marks the point where phasePosition 0.5 places
            // the circle.
            val x = size.width / 2f
            drawLine(
                color = Color.White.copy(alpha = 0.5f),
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1f.dp.toPx(),
            )
        }

        // Phase indicator: circle at phase position
        Canvas(modifier = Modifier
            .size((barWidth * 2).dp)
            .offset(x = ((barWidth * 0.5) * (phasePosition - 0.5)).dp)
            .align(Alignment.Center),
        ) {
            // The radius equals barWidth, which makes the diameter twice barWidth and fills the 2
            // * barWidth canvas this circle is drawn in.
            val radius = barWidth.dp.toPx()
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = radius,
                center = Offset(size.width / 2f, size.height / 2f),
            )
        }
    }
}

@Composable
fun PhaseSectionView(
    data: ChannelData,
    barWidth: Dp,
    barHeight: Dp,
    label: String,
) {
    val shared = AppPreferences.shared
    // When the preference is off, nothing is emitted, including the 10 dp bottom padding.
    if (shared.showPhaseMeter) {
        Column(modifier = Modifier.padding(top = 0.0.dp, bottom = 10.0.dp)) {
            Text(
                text = "Phase",
                modifier = Modifier.padding(bottom = 2.0.dp),
                color = Color.White,
            )
            PhaseBar(
                cornerRadius = 0,
                modifier = Modifier
                    .width(barWidth)
                    .height(barHeight),
            )
        }
    }
}

@Composable
fun PhaseSectionViewM(
    data: ChannelData,
    barWidth: Dp,
    barHeight: Dp,
    label: String,
) {
    val shared = AppPreferences.shared
    if (shared.showPhaseMeter) {
        Column(modifier = Modifier.padding(top = 0.0.dp, bottom = 10.0.dp)) {
            Text(
                text = "Phase",
                modifier = Modifier.padding(bottom = 2.0.dp),
                color = Color.White,
            )
            PhaseBar(
                cornerRadius = 0,
                modifier = Modifier
                    .width(barWidth)
                    .height(barHeight),
            )
        }
    }
}

@Composable
fun PhaseSectionMiniView(
    data: ChannelData,
    barWidth: Dp,
    barHeight: Dp,
    label: String,
) {
    val shared = AppPreferences.shared
    if (shared.showPhaseMeter) {
        Column(modifier = Modifier.padding(top = 0.0.dp, bottom = 10.0.dp)) {
            // This variant has no "Phase" caption, so the bar is the only child of the padded
            // column.
            PhaseBar(
                cornerRadius = 0,
                modifier = Modifier
                    .width(barWidth)
                    .height(height = barHeight),
            )
        }
    }
}

@Composable
fun PhaseSectionViewAt(
    data: ChannelData,
    barWidth: Dp,
    barHeight: Dp,
    label: String,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    val shared = AppPreferences.shared
    if (shared.showPhaseMeter) {
        Column(modifier = Modifier.padding(top = 0.0.dp, bottom = 10.0.dp)) {
            // fontSize defaults to TextUnit.Unspecified, and in that case the text falls back to
            // the inherited style size.
            Text(
                text = "Phase",
                modifier = Modifier.padding(bottom = 2.0.dp),
                color = Color.White,
                fontSize = fontSize,
            )
            PhaseBar(
                cornerRadius = 0,
                modifier = Modifier
                    .width(barWidth)
                    .height(barHeight),
            )
        }
    }
}

/**
 * The colour has alpha 0x40, about 25 percent opacity, over white.
 */
internal val meterGridColor = Color(0x40FFFFFF)

/**
 * These measurements are all Float values rather than Dp, so any unit conversion has to happen
 * before one is built.
 */
private class MeterBarGeometry(
    val labelAreaWidth: Float,
    val labelFontSize: Float,
    val labelMarginX: Float,
    val barUpperX: Float,
    val barLowerX: Float,
    val centerLineWidth: Float,
    val centerLineColor: Color,
    val inflow: Float,
    val strokeWidth: Float,
    val bitMeterWidth: Float,
    val inlineLabelLeftMargin: Float,
    val inlineLabelRightMargin: Float,
    val tickLabelSize: Float,
    val tickMargin: Float,
)

private data class GradientStopData(
    val color: Color,
    val location: Float,
)

private data class LabelLayoutEntry(
    val position: Float,
    val text: String,
    val offset: Float,
)

/**
 * lastEntryY is held separately from labels, so it stays available even when the list is empty.
 */
private data class LabelLayout(
    val labels: List<LabelLayoutEntry>,
    val lastEntryY: Float,
)

@Composable
fun TitleLabelMini(text: String) {
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelSmall.copy(
            letterSpacing = 1.sp,
            color = Color.White,
        ),
    )
}
