/*
 * One spectrum source per channel index 0 to 15, with a 1-based display name and a label taken
 * from preferences when the channel exists in the current format.
 */
package com.bravirix.meter

enum class MeterSpectroSource(val rawValue: Int) {
    CH1(0), CH2(1), CH3(2), CH4(3), CH5(4), CH6(5), CH7(6), CH8(7),
    CH9(8), CH10(9), CH11(10), CH12(11), CH13(12), CH14(13), CH15(14), CH16(15);

    val channelIndex: Int get() = rawValue
    val displayName: String get() = "Ch ${rawValue + 1}"

    /**
     * Channels beyond the format's count show "Ch N": CH10 with an 8-channel format gives "Ch 10".
     */
    fun name(format: MeterUDPClient.ChannelFormat): String =
        if (rawValue >= format.channelCount) displayName
        else AppPreferences.shared.label(rawValue)

    companion object {
        fun fromRawValue(v: Int): MeterSpectroSource? = MeterSpectroSource.entries.find { it.rawValue == v }

        fun availableChannels(format: MeterUDPClient.ChannelFormat): List<MeterSpectroSource> {
            // A zero or negative count gives no sources; take returns all 16 when the count
            // exceeds 16.
            if (format.channelCount <= 0) return emptyList()
            return MeterSpectroSource.entries.take(format.channelCount)
        }
    }
}
