/*
 * Renders one row of a channel-name editor in a lazy list: the channel's default label, an arrow,
 * and a single-line field holding the edited label. The item at the given index is read as a
 * number and used as the channel position in both defaultLabels and editedLabels. Edits flow back
 * into editedLabels through a ChannelLabelSetter.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChannelNameItemContent(
    private val items: List<Any?>,
    private val defaultLabels: List<String>,
    private val editedLabels: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the item is not a Number, and toInt truncates any fractional value.
        val i = (items[index] as Number).toInt()
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 48dp width with end alignment keeps the arrows lined up across rows.
            Text(
                defaultLabels[i],
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(48.dp),
                textAlign = TextAlign.End,
            )
            Text(
                "→",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = editedLabels.getOrElse(i) { defaultLabels[i] },
                onValueChange = remember(i) { ChannelLabelSetter(i, editedLabels) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 13.sp),
                singleLine = true,
                colors = prefsFieldColors(),
            )
        }
    }
}
