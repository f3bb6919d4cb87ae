/*
 * Renders a preset manager screen backed by AppPreferences.shared: a header with the saved count,
 * a name field, a scrollable list of saved preset names and a row of Load, Save and Delete
 * actions. The selected name and the typed name are local Compose state kept across
 * recompositions, while the preset list and active name are read from prefs when the view
 * composes. Tapping a row toggles the selection, and the buttons act on it. Save goes through
 * commitSave, which trims and rejects blank names before calling saveAsPreset and reporting the
 * stored name back.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PresetManagerView(modifier: Modifier = Modifier) {
    val prefs = AppPreferences.shared
    // Null means nothing is selected, which disables Load and Delete and leaves Save dependent on
    // the typed name alone.
    var selectedName by remember { mutableStateOf<String?>(null) }
    var nameText by remember { mutableStateOf("") }
    val presets = prefs.savedPresets
    // Compared by plain string equality against each listed name to pick the row drawn in
    // semibold.
    val activeName = prefs.activePresetName

    PrefsAccentTheme {
        Column(modifier = modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.Tune,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.padding(start = 4.dp))
                Text("User Presets", style = MaterialTheme.typography.titleMedium)
                // The weighted spacer takes all leftover width, pushing the saved count to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    "${presets.size} saved",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Divider()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                OutlinedTextField(
                    value = nameText,
                    onValueChange = { nameText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Preset name", fontSize = 13.sp) },
                    textStyle = TextStyle(fontSize = 13.sp),
                    colors = prefsFieldColors(),
                    singleLine = true
                )
            }

            Divider()

            // Both branches take weight(1f) inside the Column, so the action row below stays
            // pinned to the bottom whether or not the list is empty.
            if (presets.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "No presets saved yet",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                ) {
                    // Tapping the selected row again clears the selection, and tapping another row
                    // moves it there, so at most one name is selected at a time.
                    items(presets) { name ->
                        PresetNameRow(
                            name = name,
                            isActive = activeName == name,
                            isSelected = selectedName == name,
                            onClick = {
                                selectedName = if (selectedName == name) null else name
                            }
                        )
                        Divider()
                    }
                }
            }

            Divider()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The null check mirrors the enabled flag, so a stale click with no selection does
                // nothing.
                TextButton(
                    onClick = { selectedName?.let { prefs.loadPreset(it) } },
                    enabled = selectedName != null
                ) { Text("Load") }

                // Save is enabled when the trimmed text is non-empty or a row is selected. With a
                // selection, the typed text is replaced by the selected name, so with "Night"
                // selected and "Day" typed the preset saved is "Night".
                TextButton(
                    onClick = {
                        // A selected preset is saved again under its own name
                        selectedName?.let { nameText = it }
                        commitSave(prefs, nameText, {
                            // After a successful save, the stored name becomes the selection and
                            // the field is cleared, so a new name must be typed for the next save.
                            selectedName = it
                            nameText = ""
                        })
                    },
                    enabled = nameText.trim().isNotEmpty() || selectedName != null
                ) {
                    Text("Save")
                }

                TextButton(
                    onClick = {
                        selectedName?.let {
                            // Clearing the selection right after deleting keeps Load and Delete
                            // from acting on a name that is no longer in the list.
                            prefs.deletePreset(it)
                            selectedName = null
                        }
                    },
                    enabled = selectedName != null,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Delete") }
            }
        }
    }
}

/**
 * Draws one preset as a flat, full-width button without elevation, with a translucent grey fill
 * and a grey check icon when selected and semibold text when it is the active preset, passing taps
 * straight to onClick.
 */
@Composable
private fun PresetNameRow(
    name: String,
    isActive: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSelected) Color.Gray.copy(alpha = 0.35f) else Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        elevation = null
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                name,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
            )
            if (isSelected) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = Color.Gray)
            }
        }
    }
}

// Saves under the trimmed name; blank names are ignored
private fun commitSave(prefs: AppPreferences, name: String, onSaved: (String) -> Unit) {
    val trimmed = name.trim()
    // Input such as "   " trims to empty and returns before onSaved, so the caller's selection and
    // text field stay as they were.
    if (trimmed.isEmpty()) return
    prefs.saveAsPreset(trimmed)
    // The trimmed form is reported, so "  Night " is saved as "Night" and the caller selects
    // "Night", matching the name saveAsPreset received.
    onSaved(trimmed)
}
