/*
 * When the owning effect leaves composition, stops room discovery and then turns auto-connect back
 * on.
 */
package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult

internal class RoomDiscoveryDisposable(
    private val client: MeterUDPClient
) : DisposableEffectResult {
    override fun dispose() {
        client.stopRoomDiscovery()
        client.setAutoConnect(true)
    }
}
