/*
 * Maps the stored strings "vu" and "led" to the two scope modes; fromRawValue returns null for any
 * other string.
 */
package com.bravirix.meter

enum class GonioScopeMode(val rawValue: String) {
    VU("vu"),
    LED("led");

    val title: String get() = if (this == VU) "VU" else "LED"
    companion object {
        fun fromRawValue(v: String): GonioScopeMode? = entries.firstOrNull { it.rawValue == v }
    }
}
