/*
 * Wraps vuSegments() as a function object, delegating each invocation to it.
 */
package com.bravirix.meter

object CalculateLevelInfoVuSegments : () -> List<Double> {
    override fun invoke(): List<Double> {
        return vuSegments()
    }
}
