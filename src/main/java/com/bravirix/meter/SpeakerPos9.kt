/*
 * Holds a labeled speaker position with an anchor and channel index.
 */
package com.bravirix.meter

internal data class SpeakerPos9(val label: String, val x: Float, val y: Float, val anchor: Float, val chIndex: Int)
