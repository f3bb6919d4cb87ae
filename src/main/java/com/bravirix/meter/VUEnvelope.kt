package com.bravirix.meter

/**
 * Per-channel VU envelope follower.
 * Defaults: 120 ms attack, 600 ms release.
 */
class VUEnvelope(attack: Double = 0.12, release: Double = 0.6) {
    var value: Double = -40.0
        private set

    /**
     * Time constants are floored at 1 ms so exp never divides by zero.
     */
    private val attackTC  = maxOf(0.001, attack)
    private val releaseTC = maxOf(0.001, release)
    private var lastUpdate = System.nanoTime() / 1_000_000_000.0

    fun push(inputDb: Double) {
        // Input below -20 dB counts as -20 dB, so quiet input lets the value release.
        val level = maxOf(inputDb, -20.0)
        val now     = System.nanoTime() / 1_000_000_000.0
        // A clamp guards against a negative step; the nanoTime clock is monotonic.
        val elapsed = maxOf(0.0, now - lastUpdate)
        lastUpdate  = now
        val tc      = if (level > value) attackTC else releaseTC
        // One-pole step: after 120 ms of rise, 1 − e⁻¹ ≈ 63% of the gap is covered.
        value += (1.0 - kotlin.math.exp(-elapsed / tc)) * (level - value)
    }

    fun reset(to: Double = -40.0) { value = to; lastUpdate = System.nanoTime() / 1_000_000_000.0 }
}
