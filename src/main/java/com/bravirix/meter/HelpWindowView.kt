package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Help pages: a sidebar of the HelpSections and the chosen section's page. */
@Composable
fun HelpWindowView() {
    val sections = HelpSection.entries
    val selected = remember { mutableStateOf<HelpSection?>(sections.first()) }
    val sectionItem = remember(sections) { HelpSectionItem(sections, selected) }
    PrefsAccentTheme {
        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.width(190.dp).fillMaxHeight().padding(vertical = 8.dp)) {
                items(
                    count = sections.size,
                    key = ItemKeyFunction({ (it as HelpSection).name }, sections),
                    contentType = ItemContentTypeFunction(NoContentType, sections),
                ) { index -> sectionItem(this, index) }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val section = selected.value ?: sections.first()
                Text(section.title, style = MaterialTheme.typography.titleLarge, color = Color.White)
                helpPage(section)()
            }
        }
    }
}

/** The page of each section, matched by subject. */
private fun helpPage(section: HelpSection): @Composable () -> Unit = when (section) {
    HelpSection.DISPLAY -> ComposableSingletonsHelpview.displayHelp
    HelpSection.PEAK -> ComposableSingletonsHelpview.peakHelp
    HelpSection.LOUDNESS -> ComposableSingletonsHelpview.loudnessHelp
    HelpSection.METER_MODES -> ComposableSingletonsHelpview.meterModesHelp
    HelpSection.HISTOGRAM -> ComposableSingletonsHelpview.histogramHelp
    HelpSection.CONNECTION -> ComposableSingletonsHelpview.connectionHelp
    HelpSection.PRESETS -> ComposableSingletonsHelpview.presetsHelp
    HelpSection.UTIL -> ComposableSingletonsHelpview.utilityHelp
    // The app handles no keyboard input; both sections list the gestures the meter view handles.
    HelpSection.KEYBOARD, HelpSection.GESTURES -> { { GestureHelp() } }
}

/** One help item: a number or bullet, a bold title and the body text. */
@Composable
fun HelpStep(number: String, title: String, body: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(body, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
        }
    }
}

/** A tinted note box; the colour marks tips (blue) or warnings (orange). */
@Composable
fun HelpCallout(color: Color, body: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .border(1.dp, color.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        Text(body, color = color, fontSize = 13.sp)
    }
}

/** The gestures ContentView handles on the meter area. */
@Composable
private fun GestureHelp() {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        HelpStep(number = "▸", title = "Tap", body = "Tap the meter area to reset the peak hold of every channel.")
        HelpStep(number = "▸", title = "Swipe Up", body = "Opens the meter selection list.")
        HelpStep(
            number = "▸",
            title = "Swipe Left",
            body = "Switches to the Spectrum view; from the Histogram it returns to the previous view.",
        )
        HelpStep(
            number = "▸",
            title = "Swipe Right",
            body = "Switches to the Histogram view while loudness or dialogue anchor is on; from the " +
                "Spectrum it returns to the previous view.",
        )
    }
}

/** Help sheet opened by prefs.showingHelp. */
@Composable
fun KeyboardHelpSheet() {
    val prefs = AppPreferences.shared
    PrefsAccentTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(HelpSection.GESTURES.title, style = MaterialTheme.typography.titleLarge, color = Color.White)
            GestureHelp()
            PrefsFilledButton(onClick = { prefs.showingHelp = false }) { Text("Close") }
        }
    }
}
