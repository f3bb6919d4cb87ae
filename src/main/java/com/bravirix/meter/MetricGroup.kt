/*
 * Bundles an id, label and Compose colour with a list of metric items.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color

internal data class MetricGroup(
    val id: String,
    val groupLabel: String,
    val color: Color,
    val items: List<MetricItem>
)
