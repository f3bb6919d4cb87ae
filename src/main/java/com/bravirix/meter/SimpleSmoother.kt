/*
 * Smooths a stream of readings, taking the first finite input as it is.
 */
package com.bravirix.meter

// Exponential smoothing; non-finite inputs leave the current value unchanged.
internal class SimpleSmoother(private val alpha: Double = 0.15) {
    private var value: Double? = null

    fun process(input: Double): Double {
        // Before any finite input has arrived, a non-finite input yields negative infinity.
        if (input.isNaN() || input.isInfinite()) return value ?: Double.NEGATIVE_INFINITY
        if (value == null) { value = input; return input }
        // Example: with alpha 0.15, a value of 10 and an input of 20 give 11.5.
        value = value!! + alpha * (input - value!!)
        return value!!
    }

    fun getValue(): Double = value ?: Double.NEGATIVE_INFINITY

    fun reset() { value = null }
}
