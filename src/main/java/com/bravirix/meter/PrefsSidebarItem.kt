/*
 * Renders one row of a preferences sidebar inside a lazy list. The entry at the given index is
 * treated as a section and compared with the selected one to choose the highlight and text colour.
 * Tapping the row reports that section through the callback given at construction.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PrefsSidebarItem(
    private val items: List<Any>,
    private val selectedSection: PrefsSection,
    private val onSelect: (PrefsSection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a PrefsSection; any other type at this index throws
        // ClassCastException.
        val section = items[index] as PrefsSection
        val isSelected = section == selectedSection
        // The click action is cached by callback and section ordinal, so recomposing the row
        // reuses the same action object.
        val onClick = remember(onSelect, section.ordinal) {
            SectionSelectAction(onSelect, section)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) Color.Gray.copy(alpha = 0.6f) else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = section.rawValue,
                style = MaterialTheme.typography.bodyLarge,
                color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
