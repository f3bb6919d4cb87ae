package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Held as top-level values so every use receives the same lambda instance instead of one allocated
 * on each recomposition.
 */
private val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White.copy(alpha = 0.8f))
}

private val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = "Clear", tint = Color.Red.copy(alpha = 0.85f))
}

/**
 * Border is drawn before the clip so its ring stays whole, and background follows clip so the gray
 * fill is cut to the 20dp circle.
 */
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

/**
 * Declared with a RowScope receiver so it fits content slots that expect RowScope, such as
 * Button's.
 */
private val saveSettingsText: @Composable RowScope.() -> Unit = {
    Text("Save Settings", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
}

private val customTargetText: @Composable () -> Unit = {
    Text("Custom Target")
}

/**
 * Uses the Unicode minus sign rather than a hyphen so it matches the width of the plus sign.
 */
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
