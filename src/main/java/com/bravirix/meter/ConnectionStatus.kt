/*
 * Models a connection as one of three fixed states, or an error that carries a message.
 */
package com.bravirix.meter

/** Connection status. */
sealed class ConnectionStatus {
    object Disconnected : ConnectionStatus()
    object Connecting : ConnectionStatus()
    object Connected : ConnectionStatus()
    data class Error(val message: String) : ConnectionStatus()
}
