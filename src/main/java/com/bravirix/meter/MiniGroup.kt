/*
 * Holds two channel indices and a flag controlling whether the right one shows.
 */
package com.bravirix.meter

internal data class MiniGroup(val leftCh: Int, val rightCh: Int, val showRight: Boolean)
