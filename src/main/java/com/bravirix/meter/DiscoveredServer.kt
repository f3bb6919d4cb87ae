package com.bravirix.meter

/** One discovered remote device. */
data class DiscoveredServer(
    val ip: String,
    val announcePort: Int,
    var device: String,
    var lastSeen: Long = System.currentTimeMillis(),
    var shmemAvailable: Boolean = false,
    /** Announced as a hardware meter rather than a plug-in. */
    var isHardwareMeter: Boolean = false
) {
    /** Unique key built from ip and announce port. */
    val id: String get() = "$ip:$announcePort"

    /** Display label for the server list. */
    val displayName: String
        get() = when {
            ip == "127.0.0.1" -> device
            // Local and shared-memory servers show the device name only; others append the ip.
            shmemAvailable -> device
            else -> "$device  $ip"
        }
}
