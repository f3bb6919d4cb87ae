package com.bravirix.meter

data class MeterGeometry(val height: Float, val segmentCount: Int, val segmentSpacing: Float) {

    val segmentHeight: Float
        get() = (height - segmentSpacing * (segmentCount - 1)) / segmentCount

    fun yPosition(forSegment: Int): Float {
        val step = segmentHeight + segmentSpacing
        // Segment 0 sits at the bottom; y is its top edge. Spacing lies only between segments, so
        // segment 0 ends at height and the top segment starts at 0.
        return height - segmentHeight - step * forSegment
    }
}
