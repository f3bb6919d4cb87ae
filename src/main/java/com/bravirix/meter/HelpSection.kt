/*
 * Declares ten help sections in a fixed order, each with a title string; internal keeps the enum
 * inside its module.
 */
package com.bravirix.meter

internal enum class HelpSection(val title: String) {
    DISPLAY("Display Options"),
    PEAK("Peak and Scale"),
    LOUDNESS("Loudness Setup"),
    METER_MODES("Meter Modes"),
    HISTOGRAM("Loudness Histogram"),
    CONNECTION("Connection Setup"),
    PRESETS("User Presets"),
    UTIL("Utility"),
    KEYBOARD("Keyboard Shortcuts"),
    GESTURES("Gestures"),
}
