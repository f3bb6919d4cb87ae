/*
 * Wraps vuSegmentsMini() as a function object, delegating each invocation to it.
 */
package com.bravirix.meter

object MeterBarMiniVuSegments : () -> List<Double> {
    override fun invoke(): List<Double> {
        return vuSegmentsMini()
    }
}
