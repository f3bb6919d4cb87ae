/*
 * Renders one row of a lazy list of help sections. The shared MutableState both decides which row
 * is highlighted and receives the section picked by a tap, so rows that read it recompose when it
 * changes.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HelpSectionItem(
    private val items: List<HelpSection>,
    private val selectedSection: MutableState<HelpSection?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Rows are compared by equality, so when the state is null no row is highlighted.
        val isSelected = item == selectedSection.value
        // The outer padding spaces the rows apart. The clip rounds both the highlight and the
        // click ripple, and the inner padding stays inside the clickable area.
        Row(horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
                .clickable { selectedSection.value = item }
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(
                item.title,
                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.White
            )
        }
    }
}
