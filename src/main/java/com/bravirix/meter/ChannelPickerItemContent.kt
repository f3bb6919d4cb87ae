/*
 * Draws one button for a lazy grid cell, taking the channel from items at the cell's index. The
 * grid calls invoke with its item scope, index, composer and change flags, and invoke hands them
 * all to the stored composable lambda. The click handler is remembered per onSelect and channel
 * pair, so recomposition reuses it. A click passes that channel to onSelect. The button equal to
 * selectedChannel gets the primary container and white text, while the others get a faint gray.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda class for 'item' in LazyVerticalGrid
internal class ChannelPickerItemContent(
    private val items: List<MeterSpectroSource>,
    private val onSelect: Function1<MeterSpectroSource, Unit>,
    private val selectedChannel: MeterSpectroSource,
    private val channelFormat: MeterUDPClient.ChannelFormat
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    // One channel button; the selected channel is drawn in the primary color
    private val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item: MeterSpectroSource = items[index]
        val onClick: Function0<Unit> = remember(onSelect, item) { ChannelPickerItemContentClickClass(onSelect, item) }
        Button(
            onClick = onClick,
            modifier = Modifier.padding(4.dp).height(50.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (item == selectedChannel) MaterialTheme.colorScheme.primary else Color.Gray.copy(alpha = 0.2f),
                contentColor = if (item == selectedChannel) Color.White else MaterialTheme.colorScheme.onSurface
            )
        ) {
            // The label comes from the channel, rendered in the channel format given to the
            // picker.
            Text(text = item.name(channelFormat), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * Suppressed because the cast cannot be checked at runtime; if content had another shape,
     * invoke would throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // A composable lambda with receiver is compiled to this Function4 shape
        (content as Function4<LazyGridItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}

// Click handler that selects one channel
private class ChannelPickerItemContentClickClass(
    private val onSelect: Function1<MeterSpectroSource, Unit>,
    private val channel: MeterSpectroSource
) : Function0<Unit> {

    override fun invoke() {
        // Reports the channel captured when the handler was built, not an index, so it stays tied
        // to that button.
        onSelect.invoke(channel)
    }
}
