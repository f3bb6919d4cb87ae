/*
 * One labelled metric value, kept as text and flagged as primary or not.
 */
package com.bravirix.meter

internal data class MetricItem(
    val id: String,
    val label: String,
    val value: String,
    val isPrimary: Boolean
)
