package com.bravirix.meter

/** One goniometer point: left channel sample as x, right as y, both in -1..1. */
data class GonioSample(val x: Float, val y: Float)
