package com.bravirix.meter

// Speaker position on the 9-speaker Phase tab layout
internal data class SpeakerPosPhase9(val label: String, val x: Float, val y: Float, val anchor: Float)
