/*
 * Immutable value tying fields a and b to a channel index and a PhaseKind.
 */
package com.bravirix.meter

internal data class PhaseLink(val a: Int, val b: Int, val chIndex: Int, val kind: PhaseKind)
