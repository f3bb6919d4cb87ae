/*
 * Holds observable layout state for meter anchors: coordinates keyed by an integer id, the root's
 * coordinates, and a tick counter that only this module may advance.
 */
package com.bravirix.meter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

class MeterAnchorScope {
    val anchorCoords = mutableStateMapOf<Int, LayoutCoordinates>()
    var rootCoordinates by mutableStateOf<LayoutCoordinates?>(null)
    var layoutTick by mutableIntStateOf(0)
        internal set
}
