package com.bravirix.meter

import kotlin.comparisons.compareValues

/** Comparator that orders [Triple] entries by their first element in ascending order. */
class LoudnessHistoryComparator<T> : Comparator<T> {
    /**
     * Elements must be Triple values whose first element is a Double or null; anything else throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(o1: T, o2: T): Int {
        val t1 = o1 as Triple<Double?, *, *>
        val t2 = o2 as Triple<Double?, *, *>
        // compareValues places a null first element before any number.
        return compareValues(t1.first, t2.first)
    }
}
