/*
 * Same shape as PhaseLink, except its kind is typed as PhaseKind9.
 */
package com.bravirix.meter

internal data class PhaseLink9(val a: Int, val b: Int, val chIndex: Int, val kind: PhaseKind9)
