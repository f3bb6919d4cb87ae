/*
 * Writes an edited channel label into editedLabels at a fixed index.
 */
package com.bravirix.meter

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ChannelLabelSetter(
    private val index: Int,
    private val editedLabels: SnapshotStateList<String>,
) : (String) -> Unit {
    override fun invoke(label: String) {
        // An index at or past the list's size is ignored instead of throwing.
        if (index < editedLabels.size) editedLabels[index] = label
    }
}
