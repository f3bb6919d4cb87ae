/*
 * Scale units for meter labels; each from* method shifts a value into this unit by a fixed offset,
 * e.g. DBFS.fromDbu(4.0) gives -16.0.
 */
package com.bravirix.meter

enum class MeterSLabels(val rawValue: String) {
    DBFS("DBFS"),
    DBU("DBU"),
    VU("VU");

    fun fromVu(v: Double): Double = when (this) { VU -> v; DBU -> v + 24.0; DBFS -> v + 24.0 }
    fun fromDbfs(v: Double): Double = when (this) { VU -> v + 24.0; DBU -> v + 20.0; DBFS -> v }
    fun fromDbu(v: Double): Double = when (this) { VU -> v + 4.0; DBU -> v; DBFS -> v - 20.0 }

    val unitSuffix: String get() = when (this) { VU -> "VU"; DBU -> "dBu"; DBFS -> "dBFS" }

    companion object {
        fun fromRawValue(v: String): MeterSLabels? = entries.find { it.rawValue == v }
    }
}
