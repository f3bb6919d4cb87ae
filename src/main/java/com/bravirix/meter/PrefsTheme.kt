/*
 * Styles the preferences panels. PrefsAccentTheme installs a dark Material 3 scheme whose primary
 * is the blue accent. The button's default label colour, and the text fields' focused border and
 * cursor, read that primary from MaterialTheme. So they show the accent only when composed inside
 * PrefsAccentTheme; elsewhere they take the surrounding theme's primary. The gray fills and the
 * unfocused border are fixed colours that no theme changes.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Accent used by the preferences panels (the blue of the help callouts). */
private val kPrefsAccent = Color(0xFF59A6FF)

/** Dark theme of the preferences window with the accent as primary colour. */
@Composable
fun PrefsAccentTheme(content: @Composable () -> Unit) {
    // Background and surface are both black, and onSurfaceVariant is white at 60% alpha, so
    // secondary text is dimmed rather than coloured.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = kPrefsAccent,
            onPrimary = Color.White,
            background = Color.Black,
            surface = Color.Black,
            onSurface = Color.White,
            onSurfaceVariant = Color.White.copy(alpha = 0.6f),
        ),
        content = content,
    )
}

/** Flat gray button of the preferences panels; the label takes contentColor. */
@Composable
fun PrefsFilledButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The gray container keeps its 25% alpha whatever contentColor is passed. Disabled state fades
    // the fill to 10% and grays the label.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Gray.copy(alpha = 0.25f),
            contentColor = contentColor,
            disabledContainerColor = Color.Gray.copy(alpha = 0.1f),
            disabledContentColor = Color.Gray,
        ),
        content = content,
    )
}

/** Text field colours of the preferences panels. */
@Composable
fun prefsFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = Color.Gray.copy(alpha = 0.6f),
    cursorColor = MaterialTheme.colorScheme.primary,
)
