/*
 * Draws one server in a picker list and builds the action that connects to it, which ServerRow
 * receives along with the port flag.
 */
package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ServerPickerItem(
    private val items: List<DiscoveredServer>,
    private val portIsValid: Boolean,
    private val client: MeterUDPClient,
    private val prefs: AppPreferences
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        val onPick = remember(portIsValid, server, client, prefs) {
            {
                // If the port is invalid, picking a server does nothing.
                if (portIsValid) {
                    MeterSerialComm.appendLog("Server selected from picker: ${server.displayName}")
                    client.stopAllListeningAndReset()
                    // After the client is reset, it starts 500 ms later, and it connects and saves
                    // settings 800 ms after that, about 1.3 s in total. Both delays run on the
                    // main thread.
                    Handler(Looper.getMainLooper()).postDelayed({
                        client.start()
                        Handler(Looper.getMainLooper()).postDelayed({
                            client.connectToServer(server)
                            prefs.saveSettings()
                        }, 800)
                    }, 500)
                }
            }
        }
        ServerRow(server, portIsValid, onPick)
    }
}
