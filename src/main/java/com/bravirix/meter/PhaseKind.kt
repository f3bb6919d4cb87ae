/*
 * Three categories a phase link can fall into: normal, surround cross, or height.
 */
package com.bravirix.meter

internal enum class PhaseKind { NORMAL, SURROUND_CROSS, HEIGHT }
