package com.bravirix.meter

// Speaker position on the Phase tab
internal data class SpeakerPosPhase(val label: String, val x: Float, val y: Float, val anchor: Float)
