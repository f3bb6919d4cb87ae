/*
 * Same three categories as PhaseKind, kept as a separate type for PhaseLink9.
 */
package com.bravirix.meter

internal enum class PhaseKind9 { NORMAL, SURROUND_CROSS, HEIGHT }
