/*
 * Holds the help text for each settings topic as composable lambdas stored on a singleton object,
 * so each lambda is built once and the same instance is handed to Compose on every recomposition.
 * Every lambda except presetsHelp opens a Column with 16 dp between children and calls HelpStep
 * and HelpCallout in the order they should appear. presetsHelp emits a single HelpStep directly
 * into whatever layout invokes it. None of the lambdas reads state or takes parameters, so what
 * they show depends only on the literal strings and colours passed in. Because the properties are
 * internal and typed @Composable, callers in the same module must invoke them from inside a
 * composition.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming", "KotlinRedundantDiagnosticSuppress")
public object ComposableSingletonsHelpview {
    /**
     * As a val on an object, this lambda is initialised once, so identity comparisons across
     * recompositions see the same instance. Steps are numbered with the literal strings "1" to
     * "4", so inserting or reordering a step means renumbering the later ones by hand.
     */
    internal val connectionHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each body is built by joining string pieces with +, and every piece except the last
            // ends with a space; dropping that trailing space would run two sentences together.
            HelpStep(
                number = "1",
                title = "Automatic Discovery",
                body =
                    "UDP Audio Meter automatically listens for meters on your local network using " +
                        "UDP multicast and should connect automatically. " +
                        "If multiple meter sources are found, open Preferences → Connection or press " +
                        "'C' and wait for discovered meters to appear in the list. " +
                        "Tap a meter to connect.",
            )

            // The default port 6000 appears here and again in the next step, so both literals must
            // change together or the two steps contradict each other.
            HelpStep(
                number = "2",
                title = "Manual Connection",
                body =
                    "If your meter is on a different subnet or multicast is blocked, use Manual " +
                        "Connection in the Connection panel. Enter the meter's IP address and UDP " +
                        "port (default 6000), then tap Register with Meter.",
            )

            // The 6000–65535 range is only text. Nothing in this object validates a port, so this
            // string says nothing about what any input field actually accepts.
            HelpStep(
                number = "3",
                title = "UDP Port",
                body =
                    "The Client UDP Port (default 6000) must match the port your meter plugin is " +
                        "configured to send data to. Valid range is 6000–65535. " +
                        "Ports below 6000 are reserved and will be rejected.",
            )

            // This is the longest body in connectionHelp at eight concatenated pieces. The
            // trailing-space rule above applies to each piece.
            HelpStep(
                number = "4",
                title = "Switching Meters",
                body =
                    "To switch to a different meter, open Connection and select a new one. " +
                        "The app sends an unregister command to the current meter before connecting " +
                        "to the new one, stopping the old meter plugin from sending data. " +
                        "In case the unregister command fails and the meter begins receiving signal from 2 meters, " +
                        "change the Client UDP port and reconnect. " +
                        "The old port will be ignored and only the new port will be used. " +
                        "If no meters show in the list, select another preference panel and return " +
                        "to the connection tab to refresh the list.",
            )

            // The blue callout holds neutral tips. Only the host-limitation warning in histogramHelp
            // uses the orange colour 0xFFFFA500, so keep that distinction when adding callouts.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "A green dot next to the meter name means data is actively flowing. " +
                        "Orange means a meter was found but no data has arrived yet. " +
                        "Gray means no meter has been found on the network.",
            )
        }
    }

    /**
     * Unlike connectionHelp, every step here passes the same "▸" marker, so the reading order
     * comes only from statement order inside the Column.
     */
    internal val meterModesHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "LED",
                body =
                    "Traditional LED-style bar graph meters for each channel. " +
                        "Best for tracking Peak and RMS at a glance.",
            )

            // This callout refines the LED step directly above it. The Column lays out children in
            // call order, so if the LED step moves, this call must move with it.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "Tap anywhere on the meter area to reset infinite peak hold values.",
            )

            HelpStep(
                number = "▸",
                title = "Vector",
                body =
                    "Combination vectorscope and LED-style bar graph meters. Best for tracking " +
                        "overall audio energy in the room and phase relationship errors between " +
                        "adjacent speaker channels.",
            )

            HelpStep(
                number = "▸",
                title = "VU",
                body =
                    "Traditional VU-style meter with calibrated ballistic response. " +
                        "Best for perceived loudness and analogue equipment.",
            )

            HelpStep(
                number = "▸",
                title = "Spectro",
                body =
                    "Real-time high resolution frequency spectrum analyser. Shows the distribution " +
                        "of energy across the audio band.",
            )

            // Belongs to the Spectro step above and follows the same placement rule as the LED
            // callout.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "Tapping a problem area shows the frequency and level for fast EQ adjustments.",
            )

            HelpStep(
                number = "▸",
                title = "Meter Options",
                body =
                    "Shows different RMS and Peak combinations.",
            )

            HelpStep(
                number = "▸",
                title = "Meter Mode",
                body =
                    "Adjusts view to selected channel configuration. Auto Format selects the meter " +
                        "mode based on the plugin channel information.",
            )

            HelpStep(
                number = "▸",
                title = "Arrangement",
                body =
                    "ITU or SMPTE channel arrangement for surround format display channel order.",
            )
        }
    }

    /**
     * The largest topic, with eight HelpStep calls and two HelpCallout calls, all spaced 16 dp
     * apart in call order.
     */
    internal val histogramHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "The histogram",
                body =
                    "Displays integrated loudness over time as a continuous line graph. " +
                        "The blue line tracks EBU R128 integrated loudness, and the green line tracks " +
                        "the ATSC A/85 dialogue anchor level. The horizontal axis represents time; " +
                        "the vertical axis is LUFS.",
            )

            HelpStep(
                number = "▸",
                title = "Opening the Histogram",
                body =
                    "Tap the chart icon (top right of the loudness panel) to switch to histogram view. " +
                        "Swipe right on the tablet meter app to open it directly. Tap the back arrow or swipe left to return to your previous view.",
            )

            // Sits between the opening steps and the time controls. The rule it states, that the
            // option is hidden when neither loudness mode is enabled, is text only and is not
            // checked here.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "The histogram requires EBU R128 or Dialogue Anchor loudness to be enabled " +
                        "in preferences. If neither is active, the histogram option is hidden.",
            )

            HelpStep(
                number = "▸",
                title = "Time Range",
                body =
                    "Use the Time Range selector to zoom the view between 3, 8, 50 minutes or adaptive " +
                        "up to 3 hours. Auto mode expands the window as new data arrives. " +
                        "The playhead cursor shows the current transport position in real time.",
            )

            // Worked reading of this text: a −23 LUFS target with a ±2 LU tolerance gives a shaded
            // band from −25 to −21 LUFS. The minus signs here are the Unicode minus, not ASCII
            // hyphens, so searching the source for "-23" will not find them.
            HelpStep(
                number = "▸",
                title = "Target and Zone",
                body =
                    "The dashed target line shows your selected loudness target " +
                        "(e.g. −23 LUFS for EBU R128, −27 LUFS for Netflix). The shaded zone " +
                        "around it represents the tolerance band (±1, ±2, or ±3 LU). Both are " +
                        "set in the Loudness preferences panel.",
            )

            HelpStep(
                number = "▸",
                title = "Timeline Sync",
                body =
                    "The histogram advances in sync with the DAW transport. Overdubbed regions " +
                        "are automatically updated — if you re-record a section, the old loudness " +
                        "data for that region is replaced.",
            )

            HelpStep(
                number = "▸",
                title = "Syncing the Histogram",
                body =
                    "The Meter app and the plugin histogram can get out of sync over time during " +
                        "overdubs. The refresh button re-downloads the plugin buffer.",
            )

            HelpStep(
                number = "▸",
                title = "Capture App — MTC Sync",
                body =
                    "When using the standalone capture app with MIDI Timecode enabled, the " +
                        "histogram will use MTC position as its timeline reference. Transport " +
                        "must be running and MTC must be valid for histogram data to accumulate. " +
                        "Without a positional reference, the app sends raw momentary values instead.",
            )

            HelpCallout(
                color = Color(0xFFFFA500),
                body =
                    "Hosts that stop reporting the playhead position during audio playback " +
                        "(such as iZotope RX Editor) will show gaps in the histogram during " +
                        "those periods. This is a host limitation and cannot be worked around.",
            )

            // The last item in the Column, so the reset instructions close the topic. Its body is
            // four concatenated pieces, each but the last ending in a space.
            HelpStep(
                number = "▸",
                title = "Resetting the Histogram",
                body =
                    "Tapping the loudness reset button (the metrics row in the loudness panel) " +
                        "sends a reset command to the plugin, which clears all accumulated loudness " +
                        "history including the histogram. The display resets immediately on both " +
                        "the plugin and the remote meter.",
            )
        }
    }

    /**
     * Four steps followed by two callouts. Both callouts come after every step, so the gating note
     * at the end is separated from the gating step by the Leq step.
     */
    internal val loudnessHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "Loudness (LUFS)",
                body =
                    "Displays integrated, short-term, and momentary loudness for broadcast compliance " +
                        "and streaming normalisation targets.",
            )

            HelpStep(
                number = "▸",
                title = "Dial Anchor",
                body =
                    "Displays dialogue content percent, dialogue integrated value and dialogue loudness range value.",
            )

            // The count "3" and the three mode names G10, G8 and Ungated are separate parts of the
            // text and must be edited together.
            HelpStep(
                number = "▸",
                title = "Integrated Gating Mode",
                body =
                    "Selects from 3 different integrated loudness relative gating modes: G10 (mostly North America), G8 (mostly Europe), and Ungated.",
            )

            HelpStep(
                number = "▸",
                title = "Leq Mode",
                body =
                    "Multi-tap switch to enable and cycle through the 3 options available: Leq(m) TASA — Leq(a) — Leq(c).",
            )

            // Written with an ASCII hyphen in "-70", unlike the Unicode minus signs in
            // histogramHelp, so text searches for negative values must try both forms.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "Absolute -70 gating is still enabled in ungated mode, but the relative gate is disabled.",
            )

            // The limit of 6 is a literal inside the text. Nothing in this object reads or
            // enforces it.
            HelpCallout(
                color = Color(0xFF59A6FF),
                body = "Only 6 loudness metrics can be displayed at a time.",
            )
        }
    }

    /**
     * Three steps and no callout. Only the last body is split into several concatenated pieces.
     */
    internal val displayHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "Timecode",
                body =
                    "Toggles timecode from the plugin using the DAW-selected option (Internal/MTC).",
            )

            HelpStep(
                number = "▸",
                title = "Display Options",
                body =
                    "Toggles for different view settings.",
            )

            // The 120-degree threshold is stated only in this text. The body is three concatenated
            // pieces, each but the last ending with a space.
            HelpStep(
                number = "▸",
                title = "Phase Options",
                body =
                    "Value shows the numeric phase relationship. Show Ø toggles the phase meter " +
                        "display. Vector Ø gradually shows a phase warning boundary between " +
                        "adjacent speaker channels when the phase is more than 120 degrees out.",
            )
        }
    }

    /**
     * Two steps and then one callout. The callout qualifies the Meter Scale step above it, so keep
     * it after that step.
     */
    internal val peakHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "Peak Options",
                body =
                    "Enables/adjusts peak hold time, as well as setting infinite peak hold or enabling true peak from the plugin.",
            )

            // The body counts three scales and then lists dBFS, dBu and VU. Change the count word
            // and the list together.
            HelpStep(
                number = "▸",
                title = "Meter Scale",
                body =
                    "Selects from 3 different measuring scales: dBFS, dBu and VU. " +
                        "The selected scale is shown in large letters in all meter modes.",
            )

            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "VU meters only work in VU scale, with the exception of the pre-mix layout which can use a hybrid scale for the different meters.",
            )
        }
    }

    /**
     * This is the only topic without a Column. The lambda emits one HelpStep straight into the
     * caller's layout, so any second item added here should be wrapped with the first in a Column,
     * or the two will be placed by whatever layout invokes this lambda rather than with 16 dp
     * spacing.
     */
    internal val presetsHelp: @Composable () -> Unit = {
        HelpStep(
            number = "▸",
            title = "User Presets",
            body =
                "Save and recall different meter settings for quick studio setup.",
        )
    }

    /**
     * Four steps and one callout. The callout follows Custom Logo because it gives the image
     * format for that step, so the two should move together.
     */
    internal val utilityHelp: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpStep(
                number = "▸",
                title = "Extra Settings",
                body =
                    "Displays debug settings including the DAW IP address and port, as well as some reported control settings.",
            )

            // The parenthetical note is part of the same body string passed to HelpStep, not a
            // separate call, so it cannot be styled apart from the rest of the body.
            HelpStep(
                number = "▸",
                title = "Rate Division",
                body =
                    "Displays data-rate adjustment for hardware meters. (Not available for the plugin version.)",
            )

            HelpStep(
                number = "▸",
                title = "Custom Logo",
                body =
                    "Customize the meter by adding your studio logo at the top left.",
            )

            HelpCallout(
                color = Color(0xFF59A6FF),
                body =
                    "Recommended image format is .png with a transparent background.",
            )

            HelpStep(
                number = "▸",
                title = "Channel Names",
                body =
                    "Change the displayed channel names.",
            )
        }
    }
}
