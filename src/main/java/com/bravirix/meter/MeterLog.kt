/*
 * Shows a titled debug panel: the text from MeterSerialComm.logText appears in small yellow
 * monospace type on a dark rounded box that scrolls vertically and can be selected and copied.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MeterLog(modifier: Modifier = Modifier) {
    // The log is read as this function runs, so the panel shows whatever logText held at its last
    // composition.
    val logText = MeterSerialComm.logText
    Column(modifier = modifier) {
        Text("Debug Log", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        SelectionContainer {
            // Only this inner column scrolls, so the title stays put; background comes before
            // padding, so the dark box includes the 16 dp inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .background(Color.Black.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
                    .padding(16.dp)
            ) {
                Text(
                    text = logText,
                    color = Color.Yellow,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
