package com.bravirix.meter

// Position of one speaker, with its label and channel index.
internal data class SpeakerPos(val label: String, val x: Float, val y: Float, val anchor: Float, val chIndex: Int)
