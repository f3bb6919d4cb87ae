package com.bravirix.meter

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's dark theme around [MeterAppRoot]. */
@Composable
fun MeterApp() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(color = Color.Black, contentColor = Color.White) {
            MeterAppRoot()
        }
    }
}
